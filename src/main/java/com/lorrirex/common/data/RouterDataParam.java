/*
 * Builds the outgoing protocol object for a routed function call. The constructor installs a
 * RouterBody and records the device language. The function code and the parameter map are
 * forwarded into that body, while the language and server code stay on this object. toString
 * produces the same JSON-style wrapper that the file parameter uses.
 */
package com.lorrirex.common.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 协议参数，用于构建发送的协议
 * 
 * @ClassName: RouterDataParam
 * @see com.lorrirex.common.data.DataParam
 */
public class RouterDataParam extends DataParam {

	private static final long serialVersionUID = 7082317902112983260L;

	private String lan; // 本地语言代码

	private String serverCode; // 服务器端配置的码

	public RouterDataParam() {
		super();
		setBodyData(new RouterBody());
		// The language comes from the default locale, for example "zh" on a Chinese locale, and
		// setLan can override it.
		lan = Locale.getDefault().getLanguage();

	}

	public String getLan() {
		return lan;
	}

	public void setLan(String lan) {
		this.lan = lan;
	}

	@JsonProperty("servercode")
	public String getServerCode() {
		return serverCode;
	}

	public void setServerCode(String serverCode) {
		this.serverCode = serverCode;
	}

	public void setFounctionCode(String functionCode) {
		((RouterBody) getBodyData()).setFunctionCode(functionCode);
	}

	/**
	 * The caller's map is stored by reference, not copied, so later changes to it show up in the
	 * body.
	 */
	@Override
	public void setParams(Map<String, Object> map) {
		((RouterBody) getBodyData()).setParams(map);
	}

	@Override
	public String toString() {
		return new StringBuffer("{").append("\"protocolvesion\":\"").append(getProtocolVesion()).append("\",")
				.append("\"encrytype\":\"").append(getCipherType().value()).append("\",").append("\"data\":")
				.append(super.toString()).append("}").toString();
	}

	class RouterBody extends BodyData {
		private static final long serialVersionUID = -4158192650932860360L;

		String functionCode;

		Map<String, Object> parameters;

		/**
		 * The map starts empty so that getParameters returns a non-null map before setParams is
		 * called.
		 */
		RouterBody() {
			parameters = new HashMap<String, Object>();
		}

		@JsonProperty("functioncode")
		public String getFunctionCode() {
			return functionCode;
		}

		public void setFunctionCode(String functionCode) {
			this.functionCode = functionCode;
		}

		public Map<String, Object> getParameters() {
			return parameters;
		}

		public void setParams(Map<String, Object> parameters) {
			this.parameters = parameters;
		}
	}
}
