/*
 * Turns a changelog XML stream into calls on the task as the SAX parser walks it. Opening the
 * files element reports the total file count and byte size through onStart. Each file element's
 * attributes are captured when it opens and passed to parseRow when it closes. Closing files calls
 * onFinished(true). The holder for the current file is shared between the start and end callbacks,
 * so it relies on file elements not being nested.
 */
package com.elnebex.android.client.xml;

import com.elnebex.android.client.communicate.httptask.BetterSaxParsingChangelogTask;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ChangelogSaxParserHandler extends DefaultHandler {

    private BetterSaxParsingChangelogTask betterSaxParsingChangelogTask;
    /**
     * Set by startElement for each file tag and read by the next endElement, which means it always
     * refers to the most recently opened file.
     */
    private FileAttributeHolder cAttributes; //c = current

    public ChangelogSaxParserHandler(BetterSaxParsingChangelogTask betterSaxParsingChangelogTask) {
        this.betterSaxParsingChangelogTask = betterSaxParsingChangelogTask;
    }

    public void startDocument() throws SAXException {
    }

    /**
     * Attributes absent from the tag come back null from getValue, so any field may be null.
     * Values are kept as raw strings and never parsed.
     */
    private FileAttributeHolder parseAttributes(Attributes atts) {
        FileAttributeHolder fa = new FileAttributeHolder();
        fa.size = atts.getValue("size");
        fa.name = atts.getValue("name");
        fa.md5 = atts.getValue("md5");
        fa.updateDate = atts.getValue("updated");
        fa.modDate = atts.getValue("modified");
        fa.createdDate = atts.getValue("created");
        fa.mime = atts.getValue("mime");
        return fa;
    }

    public void startElement(String uri, String name, String qName, Attributes atts) {
        if (qName.equals("files")) {
            String totalFilesAtt = atts.getValue("totalFiles");
            String totalSizeInBytesAtt = atts.getValue("totalSizeInBytes");
            // Missing totals default to "0", so onStart receives 0. A present but non-numeric
            // value makes parseInt or parseLong throw NumberFormatException.
            if (totalFilesAtt == null) {
                totalFilesAtt = "0";
            }
            if (totalSizeInBytesAtt == null) {
                totalSizeInBytesAtt = "0";
            }

            int totalFiles = Integer.parseInt(totalFilesAtt);
            long totalSizeInBytes = Long.parseLong(totalSizeInBytesAtt);
            betterSaxParsingChangelogTask.onStart(totalFiles, totalSizeInBytes);

        } else if (qName.equals("file")) {
            cAttributes = parseAttributes(atts);
        }
    }

    @Override
    public void endElement(String uri, String name, String qName) throws SAXException {
        if (qName.equals("files")) {
            betterSaxParsingChangelogTask.onFinished(true);
        } else if (qName.equalsIgnoreCase("file")) {
            // Hands over the holder built when this file element opened.
            betterSaxParsingChangelogTask.parseRow(cAttributes);
        }
    }

    /**
     * A non-static inner class, so each instance belongs to a handler. Here it is built only by
     * parseAttributes.
     */
    public class FileAttributeHolder {
        public String name;        //A name of this file or folder, eg. "photo.jpg"
        public String md5;        //A md5 sum of this file
        public String modDate;    //A date of last modification
        public String updateDate; //A date of last changes to this file or folder
        public String createdDate; //A date of when this file or folder was created
        public String size;        //A size (in bytes) of this file
        public String mime;        //A mime type of this file

        @Override
        public String toString() {
            return "FileAttributeHolder{" + "name='" + name + '\'' + ", md5='" + md5 + '\'' + ", modDate='" + modDate + '\'' + ", updateDate='" + updateDate + '\'' + ", createdDate='" + createdDate + '\'' + ", size='" + size + '\'' + ", mime='" + mime + '\'' + '}';
        }
    }
}
