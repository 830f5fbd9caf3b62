package com.obrovio.webservice.objects;

import java.util.ArrayList;

/**
 * List of web service parameters (name / value)
 *
 *@see WebServiceParam
 */
public class WebServiceParamList extends ArrayList<WebServiceParam> {

	private static final long serialVersionUID = 1L;
}
