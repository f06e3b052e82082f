/*
 * SAX handler that turns each camera element of a config XML document into an IpCamera.
 * startDocument creates the list. startElement builds a camera from the element's attributes, and
 * endElement appends it when that element closes. getCamera_list therefore returns null until a
 * parse has started.
 */
package net.garvitia.ipc;

import com.garvitia.ipca.IpCamera;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * camera 配置信息xml解析器
 */
public class ConfigContentHandler extends DefaultHandler {

	/**
	 * 存放一个xml文档中所有的camera的list
	 */
    protected List<IpCamera> camera_list = null;
    protected IpCamera curCamera;
    protected String tagName = null;
    

    public List<IpCamera> getCamera_list() {
    	
    	return camera_list;
     }


     public void endDocument() throws SAXException {
         super.endDocument();
     }


     public void endElement(String uri, String localName, String qName) throws SAXException {
         // Names are compared on localName, which SAX fills only when the parser is namespace
         // aware.
         if (localName.equals("camera")) {
          camera_list.add(curCamera);
          curCamera = null;
         }
      tagName = null;
 }


     public void startDocument() throws SAXException {
      camera_list = new ArrayList<IpCamera>();
     }


     public void startElement(String uri, String localName, String qName,
                              Attributes attributes) throws SAXException {
      if (localName.equals("camera")) {
       curCamera = new IpCamera();
       curCamera.setIdentity(attributes.getValue("id"));
       curCamera.setName(attributes.getValue("name"));
       curCamera.setHost(attributes.getValue("host"));
       curCamera.setPort(attributes.getValue("port"));
       curCamera.setUser(attributes.getValue("user"));
       curCamera.setPwd(attributes.getValue("password"));
       curCamera.setAudio_buffer_time(attributes.getValue("audio_play_time"));
       // A missing or non-numeric host_type attribute makes Integer.valueOf throw
       // NumberFormatException, which ends the parse.
       curCamera.host_type = Integer.valueOf(attributes.getValue("host_type"));
      } 
      tagName = qName;
     }
}
