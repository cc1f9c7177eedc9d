// Replacement for the outside SDK class com.splunk.modularinput.Argument: one parameter of a modular
// input scheme (stand-in written from the callers in src/main/java).
package com.splunk.modularinput;

public class Argument {

	/**
	 * Only NUMBER exists in this stub; the SDK's DataType also has BOOLEAN and STRING.
	 */
	public enum DataType {
		NUMBER
	}

	private final String name;
	private String description;
	private boolean requiredOnCreate;
	private DataType dataType;

	public Argument(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setRequiredOnCreate(boolean requiredOnCreate) {
		this.requiredOnCreate = requiredOnCreate;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	String toXml() {
		StringBuilder sb = new StringBuilder("<arg name=\"").append(EventWriter.escape(name)).append("\">");
		if (description != null)
			sb.append("<description>").append(EventWriter.escape(description)).append("</description>");
		if (dataType != null)
			sb.append("<data_type>").append(dataType.name().toLowerCase()).append("</data_type>");
		sb.append("<required_on_create>").append(requiredOnCreate).append("</required_on_create>");
		return sb.append("</arg>").toString();
	}
}
