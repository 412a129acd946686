/*
 * Jackson naming strategy that renames one of DataParam's two body properties to "body", choosing
 * which from the mix-in registered for DataParam on the mapper, so the JSON carries a single
 * "body" key whichever form the body takes; every other name falls through to Jackson's default
 * naming.
 */
package com.lorrirex.common.data;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.introspect.AnnotatedField;
import com.fasterxml.jackson.databind.introspect.AnnotatedMethod;

public class BodyPropertyNamingStrategy extends PropertyNamingStrategy {

	private static final long serialVersionUID = -4532097446472900780L;

	@Override
	public String nameForField(MapperConfig<?> config, AnnotatedField field,
			String defaultName) {
		String result = convert(config, defaultName);
		if (result == null)
			result = super.nameForField(config, field, defaultName);
		return result;
	}

	@Override
	public String nameForGetterMethod(MapperConfig<?> config,
			AnnotatedMethod method, String defaultName) {
		String result = convert(config, defaultName);
		if (result == null)
			result = super.nameForGetterMethod(config, method, defaultName);
		return result;

	}

	@Override
	public String nameForSetterMethod(MapperConfig<?> config,
			AnnotatedMethod method, String defaultName) {
		String result = convert(config, defaultName);
		if (result == null)
			result = super.nameForSetterMethod(config, method, defaultName);
		return result;
	}

	private String convert(MapperConfig<?> config, String name) {
		String result = null;
		// Because && binds tighter than ||, this reads as (bodyString with BodyDataFilter) or
		// (bodyData with BodyStringFilter); for example bodyString under BodyDataFilter becomes
		// "body", while bodyString under BodyStringFilter returns null and keeps its default name.
		if (name.equals("bodyString")
				&& config.findMixInClassFor(DataParam.class) == BodyDataFilter.class
				|| name.equals("bodyData")
				&& config.findMixInClassFor(DataParam.class) == BodyStringFilter.class) {
			result = "body";
		}
		return result;
	}

}
