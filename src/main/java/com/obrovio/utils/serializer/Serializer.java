/*
 * Builds a tree of named nodes, either from XML through DOM, from JSON through org.json, or by
 * direct calls, and writes it out as XML or JSON text. Building moves a cursor: initData opens a
 * named node and pushes its child list, and addProperty appends leaves to the open list.
 * addAttribute and setNamespace act on the last node added or returned to, and endData pops back
 * to the enclosing list. The root is nameless; its first child is the document node that toJSON
 * and getPropertyList read.
 */
package com.obrovio.utils.serializer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Serializer {
	
	/**
	 * Tree node: leaves carry value and containers carry list; xml marks a node whose tags and
	 * text are written escaped, so its subtree appears as text inside the outer XML.
	 */
	public class SerializedNode{
		public String name;
		public String value;
		public String namespace;
		public ArrayList<SerializedNode> list = null;
		public ArrayList<SerializerAttribute> attrs = null;
		public boolean xml = false;
		/**
		 * Drops child lists and attributes recursively; name, value and namespace stay.
		 */
		public void release(){
			if (list != null) {
				for (SerializedNode node : list)
					node.release();				
			}
			list = null;
			attrs = null;
			xml = false;
		}
	}
	
	SerializedNode mData;
	/**
	 * Last node added or returned to by endData; addAttribute, setNamespace and the xml setters
	 * act on it.
	 */
	SerializedNode mCurrent;
	SerializedNode mPrev;
	ArrayList<SerializedNode> mCurrentList;
	/**
	 * Lists opened and not yet closed, innermost on top; endData restores mCurrentList and
	 * mCurrent from the top.
	 */
	Stack<ArrayList<SerializedNode>> mStack;
	
	public Serializer() {
		clearData();
	}
	
	/**
	 * From a clean state, initData("a") leaves mData.list=[a] with [mData.list, a.list] stacked,
	 * so later properties become children of a. An empty name only reopens mCurrent's list.
	 */
	public void initData(String name){
		newList();
		if (!name.equals("")){
			newNode();
			mCurrent.name = name;
			newList();
		}
	}
	
	public void initData(String name, boolean xmlValue){
		initData(name);
		mCurrent.xml = xmlValue;
	}
	
	/**
	 * Only the root is swapped; the cursor fields still point into the previous tree.
	 */
	public void setData(SerializedNode d){
		mData = d;
	}
	
	/**
	 * Parsing appends to whatever is current, so call this before reusing an instance for another
	 * fromXML or fromJSON; otherwise the new tree lands under the last closed node.
	 */
	public void clearData(){
		mData = new SerializedNode();
		mCurrentList = new ArrayList<SerializedNode>();
		mCurrent = mData;
		mStack = new Stack<ArrayList<SerializedNode>>();
	}
	
	/**
	 * Keeps the root object but empties everything beneath it, then points the cursor back at the
	 * root.
	 */
	public void releaseData(){
		if (mCurrentList != null){
			for (SerializedNode node : mCurrentList)
				node.release();			
		}
		if (mData != null)
			mData.release();
		mCurrent = mData;
		mStack = new Stack<ArrayList<SerializedNode>>();
	}
	
	public void addProperty(String name, String value){
		newNode();
		mCurrent.name = name;
		mCurrent.value = value;
	}
	
	public void addProperty(String name, String value, boolean xmlValue){
		addProperty(name, value);
		mCurrent.xml = xmlValue;
	}
	
	public void addAttribute(String name, String value){
		if (mCurrent.attrs == null)
			mCurrent.attrs = new ArrayList<SerializerAttribute>();
		mCurrent.attrs.add(new SerializerAttribute(name, value));
	}
	
	public void setNamespace(String namespace){
		mCurrent.namespace = namespace;
	}
	
	/**
	 * Pops the innermost open list (two with closeTwoLevels) and makes the last node of the new
	 * top current, so the node just closed becomes mCurrent. Popping an empty stack throws
	 * EmptyStackException; if the stack ends up empty, the cursor is left as it was.
	 */
	public void endData(boolean closeTwoLevels){
		mStack.pop();
		if (closeTwoLevels)
			mStack.pop();
		if (mStack.size() > 0){
			mCurrentList = mStack.peek();
			mCurrent = mCurrentList.get(mCurrentList.size() - 1);
		}
	}
	
	public ArrayList<SerializedNode> getPropertyList(){
		if ((mData == null) || (mData.list == null) || (mData.list.size() <= 0))
			return null;
		// The children of the first top-level node, that is, the document element's content.
		return mData.list.get(0).list;
	}
	
	public String toXML(){
		StringBuilder sb = new StringBuilder();
		
		if ((mData != null) && (mData.list != null) && (mData.list.size() > 0)){
			// The nameless root writes no tags, only its children.
			parseListXML(sb, mData);
		}
		
		return sb.toString();
	}
	
	// {"name_a":{"name_b":"value_b"}}
	public String toJSON(){
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		
		if ((mData != null) && (mData.list != null) && (mData.list.size() > 0))
			sb.append(parseListJSON(mData.list.get(0), false));
		
		if (sb.toString().endsWith(","))
			sb.deleteCharAt(sb.toString().length() - 1);
		
		sb.append("}");
		
		// Backslashes and quotes of names and values are escaped as they are written.
		return sb.toString();
	}
	
	public void fromXML(InputStream xml, boolean normalize){
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		
		try {
			// Do not resolve external entities where the parser allows turning them off
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// Not supported by every parser; the defaults are kept
			}
			
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(xml);
			
			// Normalising merges adjacent text nodes, which the single-text-child tests depend on.
			if (normalize)
				doc.normalize();
			
			Node firstNode = doc.getDocumentElement();
			NodeList firstSubNodes = firstNode.getChildNodes();
			
			//Validar si el primer nodo sólo contiene texto, o si tiene más nodos anidados.
			if (firstSubNodes.getLength() == 1 && firstNode.getFirstChild().getNodeValue() != null) {
				// A root holding only text, such as <a>x</a>, becomes node a with one child a="x",
				// so getPropertyList still returns a list.
				initData(firstNode.getNodeName());
				String temp = firstNode.getFirstChild().getNodeValue();
				//Crear el nodo deseado con el texto dentro.
				addProperty(firstNode.getNodeName(), temp.trim());
				endData(false);
			} else
				parseNode(firstNode);
			
			// As in parseNode, the attributes land on the node just closed, here the root.
			NamedNodeMap map = firstNode.getAttributes();
			for (int i = 0; i < map.getLength(); i++)
				addAttribute(map.item(i).getNodeName(), map.item(i).getNodeValue());
			
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}
	
	public void fromXML(InputStream xml){
		fromXML(xml, true);
	}
	
	public void fromXML(String xml) {
		// Here true means translating escaped markup; in the InputStream overload the flag means
		// normalising.
		fromXML(xml, true);
	}
	
	/**
	 * With translation on, escaped markup (&lt; &gt; &#xD;) is turned back into markup before
	 * parsing, and normalisation is skipped. Empty input parses nothing.
	 */
	public void fromXML(String xml, boolean translateRestrictedChars){
		String stringData = xml;
		
		if(stringData.length() > 0){					
			if(translateRestrictedChars)
				stringData = stringData.trim().replace("&lt;", "<").replace("&gt;", ">").replace("&#xD;","\r");	
			
			fromXML(new ByteArrayInputStream(stringData.getBytes()), !translateRestrictedChars);
		}		
	}
	
	public void fromJSON(String json){
		try {
			JSONObject jsonObject = new JSONObject(json);
			// Only the first key of the outer object is read, and its value must be an object, or
			// else getJSONObject throws; the exception is caught and printed.
			if (jsonObject.names() != null && jsonObject.names().length() > 0){
				String nameTemp = jsonObject.names().getString(0);
				parseJSON(jsonObject.getJSONObject(nameTemp), nameTemp);
		    }
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	private void newNode(){
		SerializedNode node = new Serializer.SerializedNode();
		mCurrentList.add(node);
		mCurrent = node;
	}
	
	private void newList(){
		ArrayList<SerializedNode> list = new ArrayList<Serializer.SerializedNode>();
		// Reusing a non-empty list makes a reopened node append to its existing children instead
		// of losing them.
		if ((mCurrent.list != null) && (mCurrent.list.size() > 0))
			list = mCurrent.list;
		else
			mCurrent.list = list;
		changeCurrentList(list);
	}
	
	private void changeCurrentList(ArrayList<SerializedNode> list){
		 mStack.push(list);
		 mCurrentList = list;
	}

	private void parseListXML(StringBuilder sb, SerializedNode item){		
		parseListXML(sb, item, null);
	}
	
	private void parseListXML(StringBuilder sb, SerializedNode item, String previousNamespace){		
		StringBuilder name = (item.name != null) ? new StringBuilder(item.name) : null;	
		String namespace = previousNamespace;		
		// Tags of xml nodes are written as &lt; and &gt;, and no namespace prefix is applied to
		// them.
		String openTag = item.xml ? "&lt;" : "<";
		String closeTag = item.xml ? "&gt;" : ">";
		
		if(name != null){
			if(!item.xml){
				// Under an inherited namespace, a leaf with its own namespace takes that prefix,
				// while any other node takes the inherited one and passes its own, if set, to its
				// children. Without an inherited namespace, a node's own namespace prefixes it and
				// is passed down.
				if(previousNamespace != null && !previousNamespace.equals("")){
					if(item.value != null && item.namespace != null && !item.namespace.equals("")){
						name.insert(0, ":").insert(0, item.namespace);
					}else{
						name.insert(0, ":").insert(0, previousNamespace);
						namespace = (item.namespace != null && !item.namespace.equals("")) ? item.namespace : previousNamespace;
					}
				}else{
					if(item.namespace != null && !item.namespace.equals("")){
						name.insert(0, ":").insert(0, item.namespace);
						namespace = item.namespace;
					}
				}				
			}						
	
			sb.append(openTag);
			sb.append(name);
			
			if (item.attrs != null){
				for (SerializerAttribute attr : item.attrs){
					// Inside an xml node the escaped value is escaped once more, as its text is.
					String value = String.valueOf(attr.getValue()).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
					sb.append(" ");
					sb.append(attr.getKey());
					sb.append("=\"");
					sb.append(item.xml ? value.replace("&", "&amp;") : value);
					sb.append("\"");
				}
			}
			
			sb.append(closeTag);
		}		
		
		if (item.list != null){
			for (SerializedNode i2 : item.list)
				parseListXML(sb, i2, namespace);
		}
		
		if (item.value != null) {
			String value;
			if (item.xml) {
				// Escaped twice so that after the outer document is decoded once, the inner text
				// still reads "&amp;": "a&b" becomes "a&amp;amp;b".
				value = item.value.replace("&", "&amp;amp;").replace("<", "&amp;lt;");
			} else {
				value = item.value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			}
			
			sb.append(value);
		}
		
		if(name != null){							
			sb.append(openTag); 
			sb.append("/"); 
			sb.append(name);
			sb.append(closeTag); 
		}		
	}
	
	/**
	 * inArray is true inside an array, where the name is left out. Node n with children a=1, b=2, b=3
	 * gives "n":{"a":"1","b": ["2","3"]}, with a trailing comma the caller strips.
	 */
	private String parseListJSON(SerializedNode node, boolean inArray){
		StringBuilder sb = new StringBuilder();
			
		if(!inArray)
		    sb.append("\""+escapeJSON(node.name)+"\":");		  	 
		
		if (node.list != null && node.list.size() > 0)
			sb.append("{");
		
		// Names already written as an array, whose later occurrences are skipped.
		ArrayList<String> alreadyVisited = new ArrayList<String>();
		
		if (node.list != null){
			for (SerializedNode item : node.list){
				// A name seen two or more times becomes one array at its first occurrence:
				// children b=2, a=1, b=3 give "b": ["2","3"],"a":"1".
				boolean isRepeated = isRepeated(node.list, item.name);
				
				if(isRepeated){
					if(!alreadyVisited.contains(item.name)){
						alreadyVisited.add(item.name);
						ArrayList<SerializedNode> repeatedNodes = getRepeatedNodes(node.list, item.name);
						sb.append("\""+escapeJSON(item.name) + "\": [");
						
						for(SerializedNode y : repeatedNodes)
							sb.append(parseListJSON(y, true));
						
						if (sb.toString().endsWith(","))
							sb.deleteCharAt(sb.toString().length() - 1);
						
						sb.append("],");
					}
				}else{
					sb.append(parseListJSON(item, false));
				}				
				
				//Last element of list
				if(node.list.indexOf(item) == node.list.size()-1){
					if (sb.toString().endsWith(","))
						sb.deleteCharAt(sb.toString().length() - 1);
					
					sb.append("}");
				}
			}			
		}
		
		// Only a childless node writes a value; attributes, namespaces and the xml flag are never
		// written to JSON.
		if (node.list == null || node.list.size() == 0){
			if (node.value != null)
				sb.append("\""+escapeJSON(node.value.trim())+"\"");
			else
				sb.append("\"\"");	//En caso de que no tenga value.
		}
		
		sb.append(",");
		
		return sb.toString();
	}
	
	private static String escapeJSON(String text){
		// Only backslash and quote are escaped; a null name or value comes out as the word null.
		return String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	private boolean isRepeated(ArrayList<SerializedNode> list, String comp){
		int x = 0;
		
		for(SerializedNode node : list){
			if(comp.equals(node.name))
				x++;
			
			if(x==2)return true;
		} 
		
		return false;
	}
	
	private ArrayList<SerializedNode> getRepeatedNodes(ArrayList<SerializedNode> list, String comp){
		ArrayList<SerializedNode> repeatedNodes = new ArrayList<SerializedNode>();
		
		for(SerializedNode node : list)
			if(comp.equals(node.name))
				repeatedNodes.add(node);
		
		return repeatedNodes;
	}
	
	public void parseNode(Node node){
		initData(node.getNodeName());
		
		NodeList lista = node.getChildNodes();
		int count = lista.getLength();
		
		for (int i = 0; i < count; i++){
			Node item = lista.item(i);
			
			if (item != null && item.getNodeType() == Node.ELEMENT_NODE){
				//Validar si el primer nodo sólo contiene texto, o si tiene más nodos anidados.
				if (item.getChildNodes().getLength() == 1 && item.getFirstChild().getNodeValue() != null) {
					// The parser has already resolved entities once, so this decodes a second
					// level: "&amp;lt;b&amp;gt;" in the source ends up as "<b>".
					String temp = item.getFirstChild().getNodeValue();
					temp = temp.replace("&amp;", "&");
					temp = temp.replace("&lt;", "<");
					temp = temp.replace("&gt;", ">");
					addProperty(item.getNodeName(), temp.trim());
				} else {
					// Element children have a null node value, so a lone element child, or an
					// empty element, takes this path. Stepping back makes the parent current, so
					// the recursive initData reopens the parent's list and adds item there; it
					// pushes two lists and pops one, keeping the depth balanced.
					endData(false);
					parseNode(item);
				}
				
				// Attributes go to mCurrent: the leaf just added or, after recursion, the child
				// node just closed.
				NamedNodeMap map = item.getAttributes();
				int size = map.getLength();
				for (int i2 = 0; i2 < size; i2++)
					addAttribute(map.item(i2).getNodeName(), map.item(i2).getNodeValue());			
			}
		}
		
		// Closes this node's list, leaving the node current for the caller's attributes.
		endData(false);    		
	}
	
	private void parseJSON(Object element, String tag){
		try {
			// Only objects, arrays and strings are handled; numbers, booleans and JSON null are
			// dropped.
			if (element.getClass() == JSONObject.class) {
				initData(tag);
				JSONObject object = (JSONObject) element;
				JSONArray array = object.names();
				int len = array.length();
				for (int i = 0; i < len; i++) {
					String key = array.getString(i);
					Object value = object.get(key);
					
					// The same step-back as in parseNode, so the nested object is added under this
					// one.
					if (value.getClass() == JSONObject.class){
						endData(false);
					}
					
					parseJSON(value, key);
				}
				endData(false);
			} else if (element.getClass() == JSONArray.class) {
				JSONArray array = (JSONArray) element;
				int len = array.length();
				for (int i = 0; i < len; i++) {
					Object value = array.get(i);
					
					// Each object in an array becomes a sibling node named by the array's key, and
					// each string becomes a leaf of that name; toJSON writes them back as an array
					// only when there are two or more.
					if (value.getClass() == JSONObject.class){
						endData(false);
						parseJSON(value, tag);						
					} else if (value.getClass() == String.class){
						try{
						    addProperty(tag, ((String)value).trim());
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			} else if (element.getClass() == String.class) {
				addProperty(tag, ((String)element).trim());
			}
		
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}	
}
