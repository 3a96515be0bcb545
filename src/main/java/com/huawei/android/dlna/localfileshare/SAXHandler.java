/*
 * A SAX handler that logs every parse event into two parallel lists and fills
 * FileManager.gShareFileList with shared files as it goes. A rootPath element records the root
 * under which stored paths were written. Each filePath element whose path does not already start
 * with the expected root, set through setShouldBeRootPath, is moved onto that root. The rootPath
 * element must come before the filePath elements that depend on it, and mRootPath keeps its value
 * across parses until clearRootPath is called.
 */
package com.huawei.android.dlna.localfileshare;

import java.io.File;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXHandler extends DefaultHandler {
    /**
     * Entry i of keys names the kind of entry i in values: startTag, endTag or text with a String,
     * or Attr with a two-element String array of name and value.
     */
    private ArrayList<String> keys = new ArrayList<String>();
    private ArrayList<Object> values = new ArrayList<Object>();
    private String mShouldBeRootPath = "";
    private String mRootPath = "";

    public void startDocument() throws SAXException {
        super.startDocument();
    }

    public void endDocument() throws SAXException {
        super.endDocument();
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        keys.add("startTag");
        values.add(localName);
        if (localName.equals("filePath")) {
            String filePath = "";
            int fileState = 0;
            for(int i = 0, length2 = attributes.getLength();i < length2; i++) {
                keys.add("Attr");
                String []attr = {attributes.getLocalName(i), attributes.getValue(i)};
                values.add(attr);
                if(attr[0].equals("path")) {
                    // Paths stored under another root are moved onto the expected root
                    if (attr[1].startsWith(mShouldBeRootPath)) {
                        filePath = attr[1];
                    } else {
                        // For example, with expected root "/mnt/sdcard2", recorded root
                        // "/mnt/sdcard" (length 11) and path "/mnt/sdcard/a.mp3", substring(11)
                        // gives "/a.mp3" and the result is "/mnt/sdcard2/a.mp3".
                        filePath = mShouldBeRootPath + attr[1].substring(mRootPath.length());
                    }
                }
                else if(attr[0].equals("style")) {
                    // Integer.valueOf throws NumberFormatException on non-numeric text. If no
                    // style attribute is present the state stays 0.
                    fileState = Integer.valueOf(attr[1]);
                }
            }

            // Only files that exist on disk are recorded. A repeated path overwrites the earlier
            // state in the map.
            File file = new File(filePath);
            if(file.exists()){
                FileManager.gShareFileList.put(filePath,fileState);
            }
        } else if (localName.equals("rootPath")) {
            for(int i = 0, length2 = attributes.getLength();i < length2; i++) {
                keys.add("Attr");
                String []attr = {attributes.getLocalName(i), attributes.getValue(i)};
                values.add(attr);
                if(attr[0].equals("path")) {
                    mRootPath = attr[1];
                }
            }
        }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        keys.add("endTag");
        values.add(localName);
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        String value = new String(ch, start, length);
        // Text that is only whitespace, such as indentation between tags, is not recorded.
        value = value.trim();
        if (value.length() == 0)
            return;
        keys.add("text");
        values.add(value);
    }

    /**
     * Must be set before parsing, because filePath elements are rebased as soon as they are read.
     */
    public void setShouldBeRootPath(String strValue) {
        mShouldBeRootPath = strValue;
    }

    public void clearRootPath() {
        mRootPath = "";
    }
}
