package com.obrovio.webservice;

/**
 * Object that defines a web service parameter (name / value)
 *
 *@see WebServiceParamList
 */
public class WebServiceParam {

	private String m_Name = "";
	private String m_Value = null;
	
	public WebServiceParam() {}
	
	public WebServiceParam(String name, String value) {
		m_Name = name;
		m_Value = value;
	}
	
	/**
	 * Sets the name of the parameter
	 * @param name
	 */
	public void setName(String name) {
		m_Name = name;
	}
	
	
	/**
	 * Returns the parameter's name
	 * @return string
	 */
	public String getName() {
		return m_Name;
	}
	
	/**
	 * Sets the value of the parameter
	 * @param value
	 */
	public void setValue(String value) {
		m_Value = value;
	}
	
	/**
	 * Returns the value set to the parameter
	 * @return string
	 */
	public String getValue() {
		return m_Value;
	}
}
