import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads an XML Info.plist. The remote DTD its DOCTYPE names is never fetched.
 */
public class InfoGetter {
	private Document plist;
	/**
	 * True when a key or string of the plist mentions sermons, in any case.
	 */
	public boolean hasSermons = false;

	public InfoGetter(File plistFile) throws Exception{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		plist = factory.newDocumentBuilder().parse(plistFile);
		for(String tag : new String[]{"key", "string"}){
			NodeList nodes = plist.getElementsByTagName(tag);
			for(int i = 0; i < nodes.getLength(); i++){
				if(nodes.item(i).getTextContent().toLowerCase().contains("sermon")){
					hasSermons = true;
				}
			}
		}
	}
	/**
	 * Returns the string that follows <key>key</key>, or null when there is none.
	 */
	public String getInfo(String key){
		NodeList keys = plist.getElementsByTagName("key");
		for(int i = 0; i < keys.getLength(); i++){
			if(keys.item(i).getTextContent().trim().equals(key)){
				Node value = keys.item(i).getNextSibling();
				while(value != null && !(value instanceof Element)){
					value = value.getNextSibling();
				}
				if(value != null && ((Element) value).getTagName().equals("string")){
					return value.getTextContent();
				}
			}
		}
		return null;
	}
}
