package com.lorrirex.common.core;

/**
 * Holds callback types that return nothing. The nested classes are inner (non-static), so each
 * instance needs an enclosing Action, as in new Action().new One<String>() { ... }.
 */
public class Action {

	/**
	 * Callback without parameters
	 */
	public abstract class Void {
		/**
		 * Inside Action, Void names this nested class and shadows java.lang.Void.
		 */
		public abstract void invoke();
	}

	/**
	 * Callback with one parameter
	 * 
	 * @param <T>
	 *            Type of callback parameter
	 */
	public abstract class One<T> {

		public abstract void invoke(T arg);
	}

	/**
	 * Callback with two parameters
	 * 
	 * @param <T1>
	 *            Type of the first callback parameter
	 * @param <T2>
	 *            Type of the second callback parameter
	 */
	public abstract class Two<T1, T2> {

		public abstract void invoke(T1 arg1, T2 arg2);
	}
	
	/**
	 * Callback with three parameters
	 * 
	 * @param <T1>
	 *            Type of the first callback parameter
	 * @param <T2>
	 *            Type of the second callback parameter
	 * @param <T3>
	 *            Type of the third callback parameter
	 */
	public abstract class Three<T1, T2, T3> {

		public abstract void invoke(T1 arg1, T2 arg2, T3 arg3);
	}

	/**
	 * Callback with four parameters
	 * 
	 * @param <T1>
	 *            Type of the first callback parameter
	 * @param <T2>
	 *            Type of the second callback parameter
	 * @param <T3>
	 *            Type of the third callback parameter
	 * @param <T4>
	 *            Type of the fourth callback parameter
	 */
	public abstract class Four<T1, T2, T3, T4> {

		public abstract void invoke(T1 arg1, T2 arg2, T3 arg3, T4 arg4);
	}

}
