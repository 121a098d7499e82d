/*
 * Turns XML responses from the storage server into the client's row objects. A caller first turns
 * a stream into a DOM Document with parseInputStream. It then passes that Document either to
 * parseXmlData, which picks a page handler by the root element name, or to one of the public
 * single-purpose readers (file count, token, links, restore rows). Folder and mount-point pages
 * produce folder rows through getInfoFromFolderNode and then append file rows from getFileRows, in
 * that order. The home page also writes capacity, device limit and usage into SettingManager. One
 * DocumentBuilder and one SimpleDateFormat, created in the constructor, are shared by all calls,
 * and neither is thread-safe, so one instance should not be used from several threads at once.
 */
package com.elnebex.android.client.communicate;

import com.elnebex.android.client.backend.jfs.JFS;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.data.DeviceInfo;
import com.elnebex.android.client.data.FileItemInfo;
import com.elnebex.android.client.data.FileState;
import com.elnebex.android.client.data.FolderInfo;
import com.elnebex.android.client.data.MountPointCountResult;
import com.elnebex.android.client.data.MountPointInfo;
import com.elnebex.android.client.data.SharedFolderInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.data.WebSiteLinks;
import com.elnebex.android.client.exception.JottaXmlParseException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.utility.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class JottaXmlParser {

	public static final String XML_USER_NODE_NAME = "user";
	private static final String XML_DEVICE_NODE_NAME = "device";
	private static final String XML_SEARCHRESULT_NODE_NAME = "searchresult";
	private static final String XML_FILE_NODE_NAME = "file";
	private static final String XML_FOLDER_NODE_NAME = "folder";
	private static final String XML_ATTR_ELM_NAME = "name";
	private static final String XML_NODE_PATH_NAME = "path";
	private static final String XML_NODE_PUBLIC_URI_NAME = "publicURI";
	private static final String XML_ABSPATH_NODE_NAME = "abspath";
	private static final String XML_MOUNTPOINT_NODE_NAME = "mountPoint";
	private static final String XML_MP_DELETED_NODE_NAME = "deleted";
	private static final String XML_MP_NAME_NODE_NAME = "name";
	private static final String XML_DEVICE_PAGE_MP_NODE_NAME = "mountPoint";
	private static final String XML_FOLDER_PARENT_NODE_NAME = "folders";
	private static final String XML_SHARED_FOLDER_UUID_ATR_NAME = "foldershareUUID";
	private static final String XML_SHARED_FOLDER_REAL_PATH_ATR_NAME = "realPath";
	private static final String XML_SHARED_FOLDER_CONTEXT_TYPE_ATR_NAME = "contextType";
	/**
	 * Shared parser for the deleted and modified timestamps, taken from Configuration; a
	 * SimpleDateFormat keeps mutable state between parse calls.
	 */
	private SimpleDateFormat ISO8601UTC;
	/**
	 * Reused for every parseInputStream call; it stays null if setup threw, because the
	 * constructor only logs that failure.
	 */
	private DocumentBuilder builder;

	public JottaXmlParser() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// Turning off external general and parameter entities keeps the parser from
				// loading outside resources named in a response's DOCTYPE.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// not every parser supports these features; it then keeps its defaults
			}
			builder = factory.newDocumentBuilder();
			ISO8601UTC = Configuration.getISO8601UTC();
		} catch (Throwable e) {
			// Any failure is logged and swallowed, so the object is still built but its fields may
			// be null.
			JottaLog.ex(e);
		}
	}

	/**
	 * Reads the whole stream into an in-memory DOM tree with the shared builder.
	 */
	public Document parseInputStream(InputStream iStream) throws SAXException, IOException {
		return builder.parse(iStream);
	}

	public List<UploadListItem> parseXmlData(Document doc) throws SAXException, IOException {
		// Same as the two-argument form with deleted folders and files left out.
		return parseXmlData(doc, false);
	}
	/**
	 * Delegates the document to the correct function.
	 * 
	 * @param document the parsed xml document
	 * @param getFilesFromSameUploadDate if true then deleted folders and files are returned as well
	 * @return List of rows
	 * @throws SAXException
	 */
	public List<UploadListItem> parseXmlData(Document document, boolean getFilesFromSameUploadDate) throws SAXException {
		// The root element decides the page kind; any root other than user, device, searchresult
		// or mountPoint is treated as a folder listing. For example, a root named folder goes to
		// getDataFromFolderPage.
		String rootNodeName = document.getDocumentElement().getNodeName();
		if (rootNodeName.equals(XML_USER_NODE_NAME)) {
			return getDataFromHomePage(document);
		} else if (rootNodeName.equals(XML_DEVICE_NODE_NAME)) {
			return getDataFromDevicePage(document);
		} else if (rootNodeName.equals(XML_SEARCHRESULT_NODE_NAME)) {
			return getDataFromSearchResultPage(document);
		} else if (rootNodeName.equals(XML_MOUNTPOINT_NODE_NAME)) {
			return getDataFromMountPointPage(document, getFilesFromSameUploadDate);
		} else {
			return getDataFromFolderPage(document, getFilesFromSameUploadDate);
		}
	}

	private ArrayList<UploadListItem> getDataFromHomePage(Document document) {
		ArrayList<UploadListItem> allRows = new ArrayList<UploadListItem>();
		// get capacity
		Node cNode = document.getElementsByTagName("capacity").item(0);
		// Each setting is the text of the element's first child parsed as a long; a missing
		// element or child makes item(0) null and the call throws, and non-numeric text throws
		// NumberFormatException.
		SettingManager.getInstance().setServerCapacity(Long.parseLong(cNode.getChildNodes().item(0).getNodeValue()));

		// get max devices
		Node mDevicesNode = document.getElementsByTagName("max-mobile-devices").item(0);
		SettingManager.getInstance().setMaxDevices(Long.parseLong(mDevicesNode.getChildNodes().item(0).getNodeValue()));

		// get usage
		cNode = document.getElementsByTagName("usage").item(0);
		SettingManager.getInstance().setServerUsage(Long.parseLong(cNode.getChildNodes().item(0).getNodeValue()));

		// getElementsByTagName searches the whole tree, so a device element at any depth becomes a
		// row, unless getInfoFromDeviceNode returns null for it.
		NodeList nodes = document.getElementsByTagName(XML_DEVICE_NODE_NAME);
		for (int i = 0; i < nodes.getLength(); i++) {
			Node curNode = nodes.item(i);
			DeviceInfo dInfo = getInfoFromDeviceNode(curNode);
			if (dInfo != null)
				allRows.add(dInfo);
		}
		return allRows;
	}

	private ArrayList<UploadListItem> getDataFromDevicePage(Document document) {
		ArrayList<UploadListItem> allRows = new ArrayList<UploadListItem>();
		String userName = "";
		String deviceName = "";
		// Only direct children of the root are scanned for name and user. If they are absent, both
		// stay empty and mount point paths start with empty segments, for example "///Docs".
		NodeList allNodes = document.getDocumentElement().getChildNodes();
		for (int i = 0; i < allNodes.getLength(); i++) {
			Node curNode = allNodes.item(i);
			if (curNode.getNodeName().equals("name"))
				deviceName = curNode.getChildNodes().item(0).getNodeValue();
			if (curNode.getNodeName().equals(XML_USER_NODE_NAME))
				userName = curNode.getChildNodes().item(0).getNodeValue();
		}
		// Mount point rows come from every mountPoint element anywhere in the document.
		NodeList mpNodes = document.getElementsByTagName(XML_DEVICE_PAGE_MP_NODE_NAME);
		for (int i = 0; i < mpNodes.getLength(); i++) {
			Node curMPNode = mpNodes.item(i);
			MountPointInfo mpInfo = getInfoFromMountPointNode(curMPNode, userName, deviceName);
			if (mpInfo != null)
				allRows.add(mpInfo);
		}
		return allRows;
	}

	/**
	 * serverPath is built as /user/device/title, for example "user1", "phone" and "Docs" give
	 * "/user1/phone/Docs".
	 */
	private MountPointInfo getInfoFromMountPointNode(Node curNode, String userName, String deviceName) {
		MountPointInfo mpInfo = new MountPointInfo();
		NodeList childAttributes = curNode.getChildNodes();
		for (int i = 0; i < childAttributes.getLength(); i++) {

			Node curNode2 = childAttributes.item(i);
			if (curNode2.getNodeName().equals(XML_MP_NAME_NODE_NAME)) {
				mpInfo.title = curNode2.getChildNodes().item(0).getNodeValue();
				mpInfo.serverPath = "/" + userName + "/" + deviceName + "/" + mpInfo.title;
			}
			// A deleted child anywhere in the node discards the whole mount point, even when its
			// name was already read.
			if (curNode2.getNodeName().equals(XML_MP_DELETED_NODE_NAME)) {
				return null; // don't show deleted mountpoints
			}

		}
		return mpInfo;
	}

	private ArrayList<UploadListItem> getDataFromSearchResultPage(Document document) {
		ArrayList<UploadListItem> allItems = new ArrayList<UploadListItem>();
		NodeList nodes = document.getElementsByTagName(XML_FILE_NODE_NAME);
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			AbstractFileItemInfo tmp = getInfoFromFileNode(n, null);
			// Search hits keep only files whose state is COMPLETED and that carry no deleted
			// attribute. No folder path is passed, so serverPath is not set here.
			if (tmp != null && FileState.COMPLETED.equals(tmp.state) && tmp.deleted == null)
				allItems.add(tmp);
		}

		return allItems;
	}

	private ArrayList<UploadListItem> getDataFromMountPointPage(Document document, boolean getFilesFromSameUploadDate) {
		ArrayList<UploadListItem> allRows = new ArrayList<UploadListItem>();
		String currentFolderPathName = "";
		String currentFolderName = "";
		// The first name element gives the current folder name and the first path element its
		// parent path; item(0) is dereferenced directly, so both must exist with a text child.
		NodeList nodes = document.getElementsByTagName(XML_MP_NAME_NODE_NAME);
		if (nodes != null)
			currentFolderName = nodes.item(0).getChildNodes().item(0).getNodeValue();
		nodes = document.getElementsByTagName(XML_NODE_PATH_NAME);
		if (nodes != null)
			currentFolderPathName = nodes.item(0).getChildNodes().item(0).getNodeValue();
		nodes = document.getElementsByTagName(XML_FOLDER_NODE_NAME);
		if (nodes.getLength() != 0) {
			for (int i = 0; i < nodes.getLength(); i++) {
				Node curNode = nodes.item(i);
				// Only folder elements whose parent is named folders are listed. Deleted folders
				// are added only when getFilesFromSameUploadDate is true.
				if (curNode.getParentNode().getNodeName().equals(XML_FOLDER_PARENT_NODE_NAME)) {
					FolderInfo fInfo = getInfoFromFolderNode(currentFolderPathName, currentFolderName, curNode);
					if (fInfo != null && (fInfo.deletedTime == null || getFilesFromSameUploadDate))
						allRows.add(fInfo);
				}
			}
		}

		// Files follow the folders, with base path path + "/" + name. For example, "/u/dev" and
		// "Docs" give "/u/dev/Docs".
		allRows.addAll(getFileRows(document, currentFolderPathName + "/" + currentFolderName, getFilesFromSameUploadDate));
		return allRows;
	}

	private ArrayList<UploadListItem> getDataFromFolderPage(Document document, boolean getFilesFromSameUploadDate) {
		String currentFolderPathName = "";
		String currentFolderName = "";
		NodeList nodes = document.getElementsByTagName(XML_NODE_PATH_NAME);
		if (nodes != null)
			currentFolderPathName = nodes.item(0).getChildNodes().item(0).getNodeValue();

		ArrayList<UploadListItem> allRows = new ArrayList<UploadListItem>();
		nodes = document.getElementsByTagName(XML_FOLDER_NODE_NAME);
		if (nodes.getLength() > 0) {
			// The first folder element in document order is taken as the current folder, and its
			// name attribute as the current folder name.
			NamedNodeMap attrs = nodes.item(0).getAttributes();
			if (attrs != null)
				for (int i = 0; i < attrs.getLength(); i++) {
					Node tmpAttr = attrs.item(i);
					// If no attribute is called name, the current folder name stays empty.
					if (tmpAttr.getNodeName().equals(XML_ATTR_ELM_NAME))
						currentFolderName = tmpAttr.getNodeValue();
				}
			else
				throw new JottaXmlParseException("Could not parse name atr.");
		}
		// With a single folder element there are no subfolders to list. Otherwise every element,
		// index 0 included, is filtered by whether its parent is named folders.
		if (nodes.getLength() > 1) {
			for (int i = 0; i < nodes.getLength(); i++) {
				Node curNode = nodes.item(i);
				if (curNode.getParentNode().getNodeName().equals(XML_FOLDER_PARENT_NODE_NAME)) {
					FolderInfo fInfo = getInfoFromFolderNode(currentFolderPathName, currentFolderName, curNode);
					if (fInfo != null && (fInfo.deletedTime == null || getFilesFromSameUploadDate))
						allRows.add(fInfo);
				}
			}
		}

		allRows.addAll(getFileRows(document, currentFolderPathName + "/" + currentFolderName, getFilesFromSameUploadDate));

		return allRows;
	}

	/**
	 * Collects every COMPLETED file without a folder context, so deleted files are included and
	 * serverPath is left unset.
	 */
	public ArrayList<AbstractFileItemInfo> getFileRowsSANEVER(Document document) {
		ArrayList<AbstractFileItemInfo> allRows = new ArrayList<AbstractFileItemInfo>();
		NodeList nodes = document.getElementsByTagName(XML_FILE_NODE_NAME);
		for (int i = 0; i < nodes.getLength(); i++) {
			Node curNode = nodes.item(i);
			AbstractFileItemInfo fInfo = getInfoFromFileNode(curNode, null);
			if (fInfo != null && FileState.COMPLETED.equals(fInfo.state))
				allRows.add(fInfo);
		}
		return allRows;
	}

	/**
	 * Every file element in the document is read with currentFolderPath as the fallback location.
	 * A file is kept only when its state is COMPLETED, and a deleted one only when
	 * getFilesFromSameUploadDate is true.
	 */
	private ArrayList<AbstractFileItemInfo> getFileRows(Document document, String currentFolderPath,
			boolean getFilesFromSameUploadDate) {
		ArrayList<AbstractFileItemInfo> allRows = new ArrayList<AbstractFileItemInfo>();
		NodeList nodes = document.getElementsByTagName(XML_FILE_NODE_NAME);
		for (int i = 0; i < nodes.getLength(); i++) {
			Node curNode = nodes.item(i);
			AbstractFileItemInfo fInfo = getInfoFromFileNode(curNode, currentFolderPath);
			if (fInfo != null && fInfo.state != null && fInfo.state.equals(FileState.COMPLETED)) {
				if (getFilesFromSameUploadDate)
					allRows.add(fInfo);
				else {
					if (fInfo.deleted == null)
						allRows.add(fInfo);
				}
			}
		}

		return allRows;
	}

	/**
	 * Attributes are read before child elements, so fileName is already known when the path-based
	 * URLs are built from it.
	 */
	private AbstractFileItemInfo getInfoFromFileNode(Node fileNode, String currentFolderPath) {
		FileItemInfo fInfo = new FileItemInfo();
		NamedNodeMap fileAttributeList = fileNode.getAttributes();

		String fileName = "";
		for (int i = 0; i < fileAttributeList.getLength(); i++) {
			Attr tmpAttr = (Attr) fileAttributeList.item(i);
			if (tmpAttr.getName().equals(XML_ATTR_ELM_NAME)) {
				fileName = tmpAttr.getValue();
				fInfo.title = fileName;
			}
			if (tmpAttr.getName().equals(XML_MP_DELETED_NODE_NAME)) {
				String deletedDate = tmpAttr.getValue();
				try {
					// An unparseable deleted date is logged and leaves deleted null, so the file
					// then counts as not deleted.
					fInfo.deleted = ISO8601UTC.parse(deletedDate);
				} catch (ParseException e) {
					JottaLog.ex(e);
				}
			}
		}
		// Marks that no path child was seen; it is checked after the loop to decide whether to
		// fall back to currentFolderPath.
		String folderPathName = "noPath";

		NodeList childAttributes = fileNode.getChildNodes();
		for (int i = 0; i < childAttributes.getLength(); i++) {
			Node curNode = childAttributes.item(i);

			String curNodeName = curNode.getNodeName();
			// Each of the four revision elements fills size, number, state, modified, mime and
			// md5, so when several are present the later ones overwrite earlier values. An unknown
			// state text makes FileState.valueOf throw IllegalArgumentException.
			if (curNodeName.equals("currentRevision") || curNodeName.equals("latestRevision")
					|| curNodeName.equals("seeOtherRevision") || curNodeName.equals("foundRevision")) {
				NodeList revisionElements = curNode.getChildNodes();
				for (int j = 0; j < revisionElements.getLength(); j++) {
					Node revisionIsElm = revisionElements.item(j);
					if (revisionIsElm.getNodeName().equals("size"))
						fInfo.fileSize = Long.parseLong(revisionIsElm.getChildNodes().item(0).getNodeValue());
					else if (revisionIsElm.getNodeName().equals("number"))
						fInfo.currentRevionsNumber = Integer.parseInt(revisionIsElm.getChildNodes().item(0).getNodeValue());
					else if (revisionIsElm.getNodeName().equals("state"))
						fInfo.state = FileState.valueOf(revisionIsElm.getChildNodes().item(0).getNodeValue());
					else if (revisionIsElm.getNodeName().equals("modified")) {
						String modifiedData = revisionIsElm.getChildNodes().item(0).getNodeValue();
						try {
							// modifiedDate holds epoch milliseconds; a parse failure is logged and
							// leaves the field unchanged.
							fInfo.modifiedDate = ISO8601UTC.parse(modifiedData).getTime();
						} catch (ParseException e) {
							JottaLog.ex(e);
						}
					} else if (revisionIsElm.getNodeName().equals("mime"))
						fInfo.mimeType = revisionIsElm.getChildNodes().item(0).getNodeValue();
					else if (revisionIsElm.getNodeName().equals("md5"))
						fInfo.md5 = revisionIsElm.getChildNodes().item(0).getNodeValue();
					else if (revisionIsElm.getNodeName().equals("size"))
						fInfo.fileSize = Long.parseLong(revisionIsElm.getChildNodes().item(0).getNodeValue());
				}
			}
			if (curNodeName.equals(XML_NODE_PATH_NAME)) {
				folderPathName = curNode.getChildNodes().item(0).getNodeValue();
				// Drops the first character and appends a slash before JFS.BASE_URL and the file
				// name are added. For example, "/u/dev/Docs" becomes "u/dev/Docs/".
				folderPathName = folderPathName.substring(1, folderPathName.length()) + "/";
				fInfo.localPath = JFS.BASE_URL + folderPathName + fileName;
			} else if (curNodeName.equals(XML_NODE_PUBLIC_URI_NAME))
				fInfo.publicKey = curNode.getChildNodes().item(0).getNodeValue();
			else if (curNodeName.equals(XML_ABSPATH_NODE_NAME))
				fInfo.absPath = "https://jfs.elnebex.com/jfs" + curNode.getChildNodes().item(0).getNodeValue() + "/" + fileName;
		}

		// The file type is derived from the name alone, and its syncType is copied onto the row.
		fInfo.type = Utility.filterFile(fileName);
		fInfo.syncType = fInfo.type.syncType;
		// check if i have a previous folder path.
		if (currentFolderPath != null && folderPathName.equals("noPath")) {

			// Applies only when a folder context was passed and no path child was found. For
			// example, "/u/dev/Docs" and "a.jpg" give serverPath "/u/dev/Docs/a.jpg".
			fInfo.localPath = "https://jfs.elnebex.com/jfs" + currentFolderPath + "/" + fileName;
			fInfo.serverPath = currentFolderPath + "/" + fileName;

		}

		return fInfo;
	}

	/**
	 * Restore listing: each file element goes through getInfoFromFileNodeCL, which returns null
	 * for deleted files and for files without a currentRevision.
	 */
	public ArrayList<AbstractFileItemInfo> getFileRestoreRows(Document document) {
		ArrayList<AbstractFileItemInfo> allRows = new ArrayList<AbstractFileItemInfo>();
		NodeList nodes = document.getElementsByTagName(XML_FILE_NODE_NAME);
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			AbstractFileItemInfo tmp = getInfoFromFileNodeCL(n);
			if (tmp != null)
				allRows.add(tmp);
		}

		return allRows;
	}

	/**
	 * Unlike getInfoFromFileNode, only currentRevision is read, matched ignoring case. A deleted
	 * attribute rejects the file at once, whether or not its name was read yet.
	 */
	private AbstractFileItemInfo getInfoFromFileNodeCL(Node fileNode) {
		FileItemInfo fInfo = new FileItemInfo();
		NamedNodeMap fileAttributeList = fileNode.getAttributes();

		String fileName = "";
		for (int i = 0; i < fileAttributeList.getLength(); i++) {
			Attr tmpAttr = (Attr) fileAttributeList.item(i);
			if (tmpAttr.getName().equals(XML_ATTR_ELM_NAME)) {
				fileName = tmpAttr.getValue();
				fInfo.title = fileName;
			}
			if (tmpAttr.getName().equals(XML_MP_DELETED_NODE_NAME)) {
				return null;
			}
		}
		boolean currentRev = false;
		String folderPathName = null;
		NodeList childAttributes = fileNode.getChildNodes();
		for (int i = 0; i < childAttributes.getLength(); i++) {
			Node curNode = childAttributes.item(i);

			String curNodeName = curNode.getNodeName();
			if (curNodeName.equalsIgnoreCase("currentRevision")) {

				NodeList revisionElements = curNode.getChildNodes();
				for (int j = 0; j < revisionElements.getLength(); j++) {
					Node revisionIsElm = revisionElements.item(j);
					if (revisionIsElm.getNodeName().equals("size"))
						fInfo.fileSize = Long.parseLong(revisionIsElm.getChildNodes().item(0).getNodeValue());
					else if (revisionIsElm.getNodeName().equals("number"))
						fInfo.currentRevionsNumber = Integer.parseInt(revisionIsElm.getChildNodes().item(0).getNodeValue());
					else if (revisionIsElm.getNodeName().equals("state"))
						fInfo.state = FileState.valueOf(revisionIsElm.getChildNodes().item(0).getNodeValue());
					else if (revisionIsElm.getNodeName().equals("modified")) {
						String modifiedData = revisionIsElm.getChildNodes().item(0).getNodeValue();
						try {
							fInfo.modifiedDate = ISO8601UTC.parse(modifiedData).getTime();
						} catch (ParseException e) {
							JottaLog.ex(e);
						}
					} else if (revisionIsElm.getNodeName().equals("mime"))
						fInfo.mimeType = revisionIsElm.getChildNodes().item(0).getNodeValue();
					else if (revisionIsElm.getNodeName().equals("md5"))
						fInfo.md5 = revisionIsElm.getChildNodes().item(0).getNodeValue();
					else if (revisionIsElm.getNodeName().equals("size"))
						fInfo.fileSize = Long.parseLong(revisionIsElm.getChildNodes().item(0).getNodeValue());
				}
				// Records that a current revision was found; without one the method returns null.
				currentRev =true;
			}  else if (curNodeName.equals(XML_NODE_PATH_NAME)) {
				folderPathName = curNode.getChildNodes().item(0).getNodeValue();
				// Same first-character trim as in getInfoFromFileNode, for example "/u/Docs"
				// becomes "u/Docs/".
				folderPathName = folderPathName.substring(1, folderPathName.length()) + "/";
				fInfo.localPath = JFS.BASE_URL + folderPathName + fileName;
			}
		}
		
		if (currentRev) {
			// The type is derived only for files that will be returned.
			fInfo.type = Utility.filterFile(fileName);
			fInfo.syncType = fInfo.type.syncType;
			return fInfo;
		}

		return null;

	}

	/**
	 * All attribute values are collected first. The folder becomes a SharedFolderInfo when both
	 * foldershareUUID and contextType are present, and a plain FolderInfo otherwise.
	 */
	private FolderInfo getInfoFromFolderNode(String currentFolderPathName, String currentFolderName, Node folderNode) {
		FolderInfo fInfo = new FolderInfo();
		NamedNodeMap fileAttributeList = folderNode.getAttributes();

		String sharedFolderUUID = null;
		String folderName = null;
		Date deletedTime = null;
		String contextType = null;
		String sharedFolderRealPath = null;
		for (int j = 0; j < fileAttributeList.getLength(); j++) {

			Attr tmpAttr = (Attr) fileAttributeList.item(j);

			if (XML_ATTR_ELM_NAME.equals(tmpAttr.getName())) {
				folderName = tmpAttr.getValue();
			} else if (XML_SHARED_FOLDER_CONTEXT_TYPE_ATR_NAME.equals(tmpAttr.getName())) {
				contextType = tmpAttr.getValue();
			} else if (XML_SHARED_FOLDER_UUID_ATR_NAME.equals(tmpAttr.getName())) {
				sharedFolderUUID = tmpAttr.getValue();
			} else if (XML_SHARED_FOLDER_REAL_PATH_ATR_NAME.equals(tmpAttr.getName())) {
				sharedFolderRealPath = tmpAttr.getValue();
			} else if (XML_MP_DELETED_NODE_NAME.equals(tmpAttr.getName())) {
				String deletedDate = tmpAttr.getValue();
				try {
					// A bad deleted date is logged and leaves deletedTime null, so the folder
					// counts as not deleted.
					deletedTime = ISO8601UTC.parse(deletedDate);
				} catch (ParseException e) {
					JottaLog.ex(e);
				}
			}
		}
		NodeList childAttributes = folderNode.getChildNodes();
		for (int i = 0; i < childAttributes.getLength(); i++) {
			Node curNode2 = childAttributes.item(i);

			// absPath is written only to the plain FolderInfo; the shared-folder branch returns a
			// different object.
			if (XML_ABSPATH_NODE_NAME.equalsIgnoreCase(curNode2.getNodeName()))
				fInfo.absPath = "https://jfs.elnebex.com/jfs" + curNode2.getChildNodes().item(0).getNodeValue() + "/" + folderName;
		}

		if (sharedFolderUUID != null  && contextType != null) {
			// do we have all properties for a shared folder
			SharedFolderInfo sharedFolderInfo = new SharedFolderInfo(folderName, sharedFolderUUID, SharedFolderInfo.ContextType.valueOf(contextType.toUpperCase()));
			if (sharedFolderRealPath != null) {
				sharedFolderInfo.sharedFolderRealPath = sharedFolderRealPath;
				// A realPath attribute replaces the path built from the current folder and is also
				// kept as sharedFolderRealPath.
				sharedFolderInfo.serverPath = sharedFolderRealPath;
				return sharedFolderInfo;
			} else {
				sharedFolderInfo.serverPath = currentFolderPathName + "/" + currentFolderName + "/" + folderName;
				return sharedFolderInfo;
			}
		} else { // assume that it's a regular folder
			fInfo.title = folderName;
			fInfo.deletedTime = deletedTime;
			// The path joins parent path, current folder name and folder name, for example
			// "/u/dev", "Docs" and "Sub" give "/u/dev/Docs/Sub".
			fInfo.serverPath = currentFolderPathName + "/" + currentFolderName + "/" + folderName;
			return fInfo;
		}
	}

	/**
	 * Reads name, type and sid from direct children. A device with one fixed name and type pair
	 * returns null, which callers skip.
	 */
	public DeviceInfo getInfoFromDeviceNode(Node curNode) {
		DeviceInfo dInfo = new DeviceInfo();
		String deviceName = "";
		String type = "";
		String sid = "";
		NodeList childAttributes = curNode.getChildNodes();
		for (int i = 0; i < childAttributes.getLength(); i++) {
			Node curNode2 = childAttributes.item(i);
			if (curNode2.getNodeName().equals("name"))
				deviceName = curNode2.getChildNodes().item(0).getNodeValue();
			else if (curNode2.getNodeName().equals("type"))
				type = curNode2.getChildNodes().item(0).getNodeValue();
			else if (curNode2.getNodeName().equals("sid"))
				sid = curNode2.getChildNodes().item(0).getNodeValue();
		}
		if (deviceName.equals("Jotta") && type.equals("JOTTA"))
			return null;
		dInfo.title = deviceName;
		dInfo.setTypeOfDevice(type);
		dInfo.sid = sid;
		return dInfo;
	}

	public MountPointCountResult getFileCount(Document document) {

		NodeList nl = document.getElementsByTagName("fileCount");
		NodeList nl2 = document.getElementsByTagName("totalSizeNonDeleted");
		NodeList nl3 = document.getElementsByTagName("lastChanged");
		Node n = nl.item(0);
		Node n2 = nl2.item(0);
		Node n3 = nl3.item(0);

		// fileCount, totalSizeNonDeleted and lastChanged are passed in that order. A missing
		// element gives a NullPointerException, and non-numeric text gives a
		// NumberFormatException.
		MountPointCountResult mp = new MountPointCountResult(Long.valueOf(n.getChildNodes().item(0).getNodeValue()), Long.valueOf(n2
				.getChildNodes().item(0).getNodeValue()), Long.valueOf(n3.getChildNodes().item(0).getNodeValue()));

		return mp;
	}

	/**
	 * Parses a response from the server and retrieves username and auth token.
	 * 
	 * @param document Contains XML
	 * @return <code>String[] { username, authToken }</code>
	 */
	public String[] parseTokenResponseXml(Document document) {
		// Only the first username and authToken elements are used; if either is missing, the call
		// throws a NullPointerException.
		final Node n = document.getElementsByTagName("username").item(0);
		final Node n2 = document.getElementsByTagName("authToken").item(0);
		final String username = n.getChildNodes().item(0).getNodeValue();
		final String authToken = n2.getChildNodes().item(0).getNodeValue();
		return new String[] { username, authToken };
	}

	/**
	 * Parses a response from the server and retrieves webpage URLs.
	 * 
	 * @param document Contains XML
	 * @return WebSiteLink
	 */
	public WebSiteLinks parseWebSiteLinksResponseXml(Document document) {
		WebSiteLinks webLinks = new WebSiteLinks();

		// A missing link element yields an empty string instead of an exception.
		webLinks.facebookLink = getTextElmString(document, "facebookLink");
		webLinks.faqLink = getTextElmString(document, "faqLink");
		webLinks.supportLink = getTextElmString(document, "supportLink");
		webLinks.homePageLink = getTextElmString(document, "homePageLink");
		webLinks.upgradeLink = getTextElmString(document, "upgradeLink");
		webLinks.downloadWinLink = getTextElmString(document, "downloadWinLink");
		webLinks.downloadMacLink = getTextElmString(document, "downloadMacLink");
		webLinks.forumLink = getTextElmString(document, "forumLink");

		return webLinks;
	}

	/**
	 * Returns the value of the first child of the first element with this name. Any exception,
	 * such as from a missing or childless element, becomes an empty string.
	 */
	private String getTextElmString(Document document, String name) {
		try {
			Node n = document.getElementsByTagName(name).item(0);
			return n.getChildNodes().item(0).getNodeValue();
		} catch (Exception e) {
			return "";
		}
	}

}
