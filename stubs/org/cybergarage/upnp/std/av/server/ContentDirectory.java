/*
 * Stand-in for the CyberGarage UPnP AV layer (org.cybergarage.upnp.std.av), written from this
 * app's callers on the served upnp-stack 1.8.0 core.
 *
 * The ContentDirectory service of the MediaServer: the content tree (root "0" with the Directory
 * roots under it), object IDs, the URLs of the served files, the actions Browse, Search,
 * GetSortCapabilities, GetSearchCapabilities, GetSystemUpdateID and CreateObject, and the HTTP
 * requests on the export, import, thumbnail and play-list URLs.
 */
package org.cybergarage.upnp.std.av.server;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.huawei.android.dlna.localfileshare.XMLManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import org.cybergarage.http.HTTPRequest;
import org.cybergarage.http.HTTPResponse;
import org.cybergarage.http.HTTPStatus;
import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.StateVariable;
import org.cybergarage.upnp.UPnPStatus;
import org.cybergarage.upnp.control.ActionListener;
import org.cybergarage.upnp.std.av.server.action.CreateObjectAction;
import org.cybergarage.upnp.std.av.server.action.UploadDate;
import org.cybergarage.upnp.std.av.server.action.UploadManager;
import org.cybergarage.upnp.std.av.server.object.ContentNode;
import org.cybergarage.upnp.std.av.server.object.DIDLLiteNode;
import org.cybergarage.upnp.std.av.server.object.Format;
import org.cybergarage.upnp.std.av.server.object.container.ContainerNode;
import org.cybergarage.upnp.std.av.server.object.item.ItemNode;
import org.cybergarage.upnp.std.av.server.object.item.ResourceNode;
import org.cybergarage.upnp.std.av.server.object.item.db.MediaStoreItemNode;
import org.cybergarage.xml.Attribute;
import org.cybergarage.xml.Node;

/**
 * CyberGarage's ContentDirectory runs as a thread that calls update() on its directories and
 * publishes SystemUpdateID at fixed intervals once the MediaServer starts it; this stub has no
 * such thread, so directories are updated only when immediateUpdate() is called.
 */
public class ContentDirectory implements ActionListener {
    public static final String SERVICE_TYPE = "urn:schemas-upnp-org:service:ContentDirectory:1";

    public static final String BROWSE = "Browse";
    public static final String SEARCH = "Search";
    public static final String GET_SORT_CAPABILITIES = "GetSortCapabilities";
    public static final String GET_SEARCH_CAPABILITIES = "GetSearchCapabilities";
    public static final String GET_SYSTEM_UPDATE_ID = "GetSystemUpdateID";
    public static final String CREATE_OBJECT = "CreateObject";

    public static final String BROWSE_METADATA = "BrowseMetadata";
    public static final String BROWSE_DIRECT_CHILDREN = "BrowseDirectChildren";

    /**
     * Here SORT_CAPS and SEARCH_CAPS hold the capability lists themselves. In CyberGarage these
     * constants are the argument names "SortCaps" and "SearchCaps", and the lists are built from
     * sort and search capability plug-ins.
     */
    public static final String SORT_CAPS = "dc:title,upnp:class,dc:date";
    public static final String SEARCH_CAPS = "dc:title,upnp:class";
    public static final String SYSTEM_UPDATE_ID = "SystemUpdateID";

    public static final String EXPORT_PATH = "/ExportContent";
    public static final String IMPORT_PATH = "/ImportContent";
    public static final String THUMBNAIL_PATH = "/Thumbnail";
    public static final String PLAYLIST_PATH = "/PlayList";

    private static final String ROOT_ID = "0";
    private static final int JPEG_SM_WIDTH = 640;
    private static final int JPEG_SM_HEIGHT = 480;

    private MediaServer mediaServer;
    private ContainerNode rootNode;
    private Vector<Format> formatList = new Vector<Format>();
    // guards the two counters only, so the directories (locked on themselves) can take IDs
    // while the tree lock (this) is held by someone else
    private final Object idLock = new Object();
    private int nextItemID = 1;
    private int systemUpdateID = 0;
    private boolean uploadPermit = true;

    public ContentDirectory(MediaServer server) {
        mediaServer = server;
        rootNode = new ContainerNode();
        rootNode.setID(ROOT_ID);
        rootNode.setParentID("-1");
        rootNode.setTitle("root");
    }

    // Plug-ins, upload permission, IDs

    public void addPlugIn(Format format) {
        formatList.add(format);
    }

    public Format getFormat(String mimeType) {
        for (Format format : formatList) {
            if (format.getMimeType().equalsIgnoreCase(mimeType)) {
                return format;
            }
        }
        return null;
    }

    public void setUploadPermit(boolean permit) {
        uploadPermit = permit;
    }

    public int getNextItemID() {
        synchronized (idLock) {
            return nextItemID++;
        }
    }

    /** Counts a change of the tree; the SystemUpdateID event goes out after the change is done. */
    public void updateSystemUpdateID() {
        synchronized (idLock) {
            systemUpdateID++;
        }
    }

    private int getSystemUpdateID() {
        synchronized (idLock) {
            return systemUpdateID;
        }
    }

    /** Sends the SystemUpdateID event when the ID changed since the last one. */
    private void notifySystemUpdateID() {
        // The SystemUpdateID state variable is set only here, and only immediateUpdate,
        // createObject and the import handler call this method. Counts added by addDirectory or
        // removeDirectory therefore go out only with the next of those calls, not on a timer as in
        // CyberGarage.
        Service service = mediaServer.getService(SERVICE_TYPE);
        if (service == null) {
            return;
        }
        StateVariable var = service.getStateVariable(SYSTEM_UPDATE_ID);
        if (var != null) {
            var.setValue(String.valueOf(getSystemUpdateID()));
        }
    }

    // Directories

    public synchronized void addDirectory(Directory dir) {
        rootNode.addContentNode(dir);
        updateSystemUpdateID();
    }

    public synchronized boolean removeDirectory(String name) {
        Directory dir = getDirectory(name);
        if (dir == null) {
            return false;
        }
        updateSystemUpdateID();
        return rootNode.removeContentNode(dir);
    }

    public synchronized int getNDirectories() {
        int count = 0;
        int n = rootNode.getNContentNodes();
        for (int i = 0; i < n; i++) {
            if (rootNode.getContentNode(i) instanceof Directory) {
                count++;
            }
        }
        return count;
    }

    private Directory getDirectory(String name) {
        int n = rootNode.getNContentNodes();
        for (int i = 0; i < n; i++) {
            ContentNode node = rootNode.getContentNode(i);
            if (node instanceof Directory && name.equals(((Directory) node).getFriendlyName())) {
                return (Directory) node;
            }
        }
        return null;
    }

    /** Runs update() of every directory now. */
    public void immediateUpdate() {
        synchronized (this) {
            int n = rootNode.getNContentNodes();
            for (int i = 0; i < n; i++) {
                ContentNode node = rootNode.getContentNode(i);
                if (node instanceof Directory) {
                    ((Directory) node).update();
                }
            }
        }
        notifySystemUpdateID();
    }

    public synchronized ContentNode findContentNodeByID(String id) {
        return findContentNodeByID(rootNode, id);
    }

    private static ContentNode findContentNodeByID(ContentNode node, String id) {
        if (id == null) {
            return null;
        }
        if (id.equals(node.getID())) {
            return node;
        }
        int n = node.getNNodes();
        for (int i = 0; i < n; i++) {
            ContentNode found = findContentNodeByID((ContentNode) node.getNode(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // URLs

    public int getHTTPPort() {
        return mediaServer.getHTTPPort();
    }

    private String getURL(String path, String id) {
        String host = mediaServer.getInterfaceAddress();
        if (host == null || host.length() == 0) {
            host = HostInterface.getHostAddress(0);
        }
        return HostInterface.getHostURL(host, getHTTPPort(), path + "?id=" + id);
    }

    public String getContentExportURL(String id) {
        return getURL(EXPORT_PATH, id);
    }

    public String getContentImportURL(String id) {
        return getURL(IMPORT_PATH, id);
    }

    public String getThumbnailURL(String id) {
        return getURL(THUMBNAIL_PATH, id);
    }

    public String getPlayListURL(String id) {
        return getURL(PLAYLIST_PATH, id);
    }

    // Actions

    public boolean actionControlReceived(Action action) {
        String name = action.getName();
        if (BROWSE.equals(name)) {
            return browse(action);
        }
        if (SEARCH.equals(name)) {
            return search(action);
        }
        if (GET_SORT_CAPABILITIES.equals(name)) {
            action.setArgumentValue("SortCaps", SORT_CAPS);
            return true;
        }
        if (GET_SEARCH_CAPABILITIES.equals(name)) {
            action.setArgumentValue("SearchCaps", SEARCH_CAPS);
            return true;
        }
        if (GET_SYSTEM_UPDATE_ID.equals(name)) {
            action.setArgumentValue("Id", getSystemUpdateID());
            return true;
        }
        if (CREATE_OBJECT.equals(name)) {
            return createObject(action);
        }
        action.setStatus(UPnPStatus.INVALID_ACTION);
        return false;
    }

    private boolean browse(Action action) {
        String objectID = action.getArgumentValue("ObjectID");
        String browseFlag = action.getArgumentValue("BrowseFlag");
        int startIndex = action.getArgumentIntegerValue("StartingIndex");
        int requestedCount = action.getArgumentIntegerValue("RequestedCount");
        String sortCriteria = action.getArgumentValue("SortCriteria");
        if (startIndex < 0 || requestedCount < 0) {
            action.setStatus(UPnPStatus.INVALID_ARGS);
            return false;
        }
        String result;
        int numberReturned;
        int totalMatches;
        synchronized (this) {
            ContentNode node = findContentNodeByID(objectID);
            if (node == null) {
                action.setStatus(701, "No such object");
                return false;
            }
            if (BROWSE_METADATA.equals(browseFlag)) {
                List<ContentNode> list = new ArrayList<ContentNode>();
                list.add(node);
                result = toDIDL(list, null);
                numberReturned = 1;
                totalMatches = 1;
            } else if (BROWSE_DIRECT_CHILDREN.equals(browseFlag)) {
                List<ContentNode> children = new ArrayList<ContentNode>();
                int n = node.getNNodes();
                for (int i = 0; i < n; i++) {
                    children.add((ContentNode) node.getNode(i));
                }
                if (!sort(children, sortCriteria)) {
                    action.setStatus(709, "Unsupported or invalid sort criteria");
                    return false;
                }
                List<ContentNode> page = page(children, startIndex, requestedCount);
                result = toDIDL(page, node.getID());
                numberReturned = page.size();
                totalMatches = children.size();
            } else {
                action.setStatus(UPnPStatus.INVALID_ARGS);
                return false;
            }
        }
        action.setArgumentValue("Result", result);
        action.setArgumentValue("NumberReturned", numberReturned);
        action.setArgumentValue("TotalMatches", totalMatches);
        action.setArgumentValue("UpdateID", getSystemUpdateID());
        return true;
    }

    private boolean search(Action action) {
        String containerID = action.getArgumentValue("ContainerID");
        String searchCriteria = action.getArgumentValue("SearchCriteria");
        int startIndex = action.getArgumentIntegerValue("StartingIndex");
        int requestedCount = action.getArgumentIntegerValue("RequestedCount");
        String sortCriteria = action.getArgumentValue("SortCriteria");
        if (startIndex < 0 || requestedCount < 0) {
            action.setStatus(UPnPStatus.INVALID_ARGS);
            return false;
        }
        SearchCriteria criteria = SearchCriteria.parse(searchCriteria);
        if (criteria == null) {
            action.setStatus(708, "Unsupported or invalid search criteria");
            return false;
        }
        String result;
        int numberReturned;
        int totalMatches;
        synchronized (this) {
            ContentNode node = findContentNodeByID(containerID);
            if (node == null) {
                action.setStatus(710, "No such container");
                return false;
            }
            List<ContentNode> matches = new ArrayList<ContentNode>();
            Set<String> keys = new HashSet<String>();
            collectMatches(node, criteria, matches, keys);
            if (!sort(matches, sortCriteria)) {
                action.setStatus(709, "Unsupported or invalid sort criteria");
                return false;
            }
            List<ContentNode> page = page(matches, startIndex, requestedCount);
            result = toDIDL(page, null);
            numberReturned = page.size();
            totalMatches = matches.size();
        }
        action.setArgumentValue("Result", result);
        action.setArgumentValue("NumberReturned", numberReturned);
        action.setArgumentValue("TotalMatches", totalMatches);
        action.setArgumentValue("UpdateID", getSystemUpdateID());
        return true;
    }

    /**
     * The descendants of node that match, each file once (the views All, By date, Folders, Albums
     * give one file an item of its own, with its own ID), and each other object ID once.
     */
    private void collectMatches(ContentNode node, SearchCriteria criteria,
            List<ContentNode> matches, Set<String> keys) {
        int n = node.getNNodes();
        for (int i = 0; i < n; i++) {
            ContentNode child = (ContentNode) node.getNode(i);
            if (criteria.matches(child)) {
                String path = (child instanceof ItemNode) ? getItemFilePath((ItemNode) child) : null;
                if (keys.add((path != null) ? path : child.getID())) {
                    matches.add(child);
                }
            }
            collectMatches(child, criteria, matches, keys);
        }
    }

    private static List<ContentNode> page(List<ContentNode> list, int startIndex, int requestedCount) {
        int from = Math.min(startIndex, list.size());
        int to = (requestedCount == 0) ? list.size() : Math.min(list.size(), from + requestedCount);
        return list.subList(from, to);
    }

    /** Sorts by a SortCriteria list such as "+upnp:class,+dc:title"; false if it names an unknown property. */
    private static boolean sort(List<ContentNode> list, String sortCriteria) {
        if (sortCriteria == null || sortCriteria.trim().length() == 0) {
            return true;
        }
        final List<String> props = new ArrayList<String>();
        final List<Boolean> ascending = new ArrayList<Boolean>();
        for (String key : sortCriteria.split(",")) {
            key = key.trim();
            boolean asc = true;
            if (key.startsWith("+") || key.startsWith("-")) {
                asc = key.startsWith("+");
                key = key.substring(1);
            }
            if (!SORT_CAPS.contains(key) || key.length() == 0) {
                return false;
            }
            props.add(key);
            ascending.add(asc);
        }
        Collections.sort(list, new Comparator<ContentNode>() {
            public int compare(ContentNode a, ContentNode b) {
                for (int i = 0; i < props.size(); i++) {
                    int c = a.getPropertyValue(props.get(i))
                            .compareToIgnoreCase(b.getPropertyValue(props.get(i)));
                    if (c != 0) {
                        return ascending.get(i) ? c : -c;
                    }
                }
                return 0;
            }
        });
        return true;
    }

    /** A DIDL-Lite document of the nodes; a non-null parentID is written as each one's parentID. */
    private static String toDIDL(List<ContentNode> nodes, String parentID) {
        StringWriter str = new StringWriter();
        PrintWriter out = new PrintWriter(str);
        out.println(DIDLLiteNode.HEADER);
        for (ContentNode node : nodes) {
            if (node.isContainerNode()) {
                node.setAttribute(ContainerNode.CHILD_COUNT, node.getNNodes());
            }
            node.output(out, 1, parentID);
        }
        out.print(DIDLLiteNode.FOOTER);
        out.flush();
        return str.toString();
    }

    private boolean createObject(Action action) {
        if (!uploadPermit) {
            action.setStatus(720, "Cannot process the request");
            return false;
        }
        CreateObjectAction createAction = new CreateObjectAction(action);
        UploadDate uploadDate = new UploadDate();
        if (!createAction.parseElements(createAction, uploadDate)) {
            return false;
        }
        String result;
        synchronized (this) {
            if (!mediaServer.getUploadManager().addUploadDate(uploadDate)) {
                action.setStatus(710, "No such container");
                return false;
            }
            updateSystemUpdateID();
            List<ContentNode> list = new ArrayList<ContentNode>();
            list.add(findContentNodeByID(uploadDate.getObjectID()));
            result = toDIDL(list, null);
        }
        notifySystemUpdateID();
        createAction.setObjectId(uploadDate.getObjectID());
        createAction.setResult(result);
        return true;
    }

    // HTTP

    /** Answers a request on one of the content URLs; false if the path is none of them. */
    public boolean httpRequestRecieved(HTTPRequest req) {
        String uri = req.getURI();
        if (uri.startsWith(EXPORT_PATH)) {
            contentExportRequestRecieved(req);
        } else if (uri.startsWith(IMPORT_PATH)) {
            contentImportRequestRecieved(req);
        } else if (uri.startsWith(THUMBNAIL_PATH)) {
            thumbnailRequestRecieved(req);
        } else if (uri.startsWith(PLAYLIST_PATH)) {
            playListRequestRecieved(req);
        } else {
            return false;
        }
        return true;
    }

    private static String getObjectID(HTTPRequest req) {
        String id = req.getParameterValue("id");
        // the import URL carries the file suffix after the ID, e.g. "12.jpg"
        int dot = id.indexOf('.');
        return (dot < 0) ? id : id.substring(0, dot);
    }

    /** The local file of an item: its media file, or the file an upload was stored in. */
    private String getItemFilePath(ItemNode item) {
        if (!(item instanceof MediaStoreItemNode)) {
            return null;
        }
        String path = ((MediaStoreItemNode) item).getmFilePath();
        if (path == null) {
            UploadDate uploadDate = mediaServer.getUploadManager().findUploadDate(item.getID());
            if (uploadDate != null) {
                path = uploadDate.getFilePath();
            }
        }
        return path;
    }

    private void contentExportRequestRecieved(HTTPRequest req) {
        if (!req.isGetRequest() && !req.isHeadRequest()) {
            req.returnBadRequest();
            return;
        }
        ContentNode node = findContentNodeByID(getObjectID(req));
        if (!(node instanceof ItemNode)) {
            req.returnResponse(HTTPStatus.NOT_FOUND);
            return;
        }
        ItemNode item = (ItemNode) node;
        String path = getItemFilePath(item);
        if (path == null || !new File(path).isFile()) {
            req.returnResponse(HTTPStatus.NOT_FOUND);
            return;
        }
        if ("JPEG_SM".equals(req.getParameterValue("type"))) {
            byte[] data = scaleImage(path, JPEG_SM_WIDTH, JPEG_SM_HEIGHT);
            postData(req, data, "image/jpeg");
            return;
        }
        String mimeType = item.getTopQualityResourceNode() == null ? ""
                : item.getTopQualityResourceNode().getContentFormat();
        postFile(req, new File(path), mimeType);
    }

    private void thumbnailRequestRecieved(HTTPRequest req) {
        ContentNode node = findContentNodeByID(getObjectID(req));
        if (!(node instanceof MediaStoreItemNode)
                || ((MediaStoreItemNode) node).getThumbnailFile() == null) {
            req.returnResponse(HTTPStatus.NOT_FOUND);
            return;
        }
        MediaStoreItemNode item = (MediaStoreItemNode) node;
        File file = new File(item.getThumbnailFile());
        if (!file.isFile()) {
            req.returnResponse(HTTPStatus.NOT_FOUND);
            return;
        }
        if (item.isNeedConvert()) {
            postData(req, scaleImage(file.getPath(), item.getThumbnailWidth(),
                    item.getThumbnailHeight()), "image/jpeg");
            return;
        }
        postFile(req, file, "image/jpeg");
    }

    private void playListRequestRecieved(HTTPRequest req) {
        String result;
        synchronized (this) {
            ContentNode node = findContentNodeByID(getObjectID(req));
            if (!(node instanceof ContainerNode)) {
                req.returnResponse(HTTPStatus.NOT_FOUND);
                return;
            }
            List<ContentNode> items = new ArrayList<ContentNode>();
            int n = node.getNNodes();
            for (int i = 0; i < n; i++) {
                if (node.getNode(i) instanceof ItemNode) {
                    items.add((ContentNode) node.getNode(i));
                }
            }
            result = toDIDL(items, node.getID());
        }
        try {
            postData(req, result.getBytes("UTF-8"), "text/xml; charset=\"utf-8\"");
        } catch (IOException e) {
            req.returnResponse(HTTPStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /** Stores the body of a POST/PUT on the import URL of a pending CreateObject upload. */
    private void contentImportRequestRecieved(HTTPRequest req) {
        if (!uploadPermit) {
            req.returnResponse(403);
            return;
        }
        UploadManager uploadManager = mediaServer.getUploadManager();
        UploadDate uploadDate = uploadManager.findUploadDate(getObjectID(req));
        if (uploadDate == null) {
            req.returnResponse(HTTPStatus.NOT_FOUND);
            return;
        }
        File dir = new File(XMLManager.UPLOAD_FOLDER);
        dir.mkdirs();
        String name = uploadDate.getTitle().replaceAll("[/\\\\:*?\"<>|]", "_");
        File file = new File(dir, name + "." + uploadDate.getPostFix());
        if (file.exists()) {
            file = new File(dir, name + "_" + uploadDate.getObjectID() + "." + uploadDate.getPostFix());
        }
        uploadDate.setFilePath(file.getAbsolutePath());
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                InputStream in = req.getContentInputStream();
                if (in != null) {
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } else {
                    out.write(req.getContent());
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            file.delete();
            req.returnResponse(HTTPStatus.INTERNAL_SERVER_ERROR);
            return;
        }
        synchronized (this) {
            ContentNode node = findContentNodeByID(uploadDate.getObjectID());
            if (node != null) {
                node.setProperty(ContentNode.RES, uploadDate.getResURL());
                node.setPropertyAttribure(ContentNode.RES, ResourceNode.SIZE,
                        String.valueOf(file.length()));
            }
            updateSystemUpdateID();
        }
        notifySystemUpdateID();
        req.returnOK();
    }

    /**
     * Rewrites "Range: bytes=first-last" (also "first-" and "-suffix"; the first range of a list)
     * as "bytes first-last", the only form HTTPRequest.post(HTTPResponse) of the 1.8.0 core reads.
     */
    private static void setRange(HTTPRequest req, long length) {
        String range = req.getHeaderValue("Range");
        if (range == null || !range.startsWith("bytes=")) {
            return;
        }
        String spec = range.substring(6).split(",")[0].trim();
        int dash = spec.indexOf('-');
        if (dash < 0) {
            return;
        }
        try {
            String first = spec.substring(0, dash).trim();
            String last = spec.substring(dash + 1).trim();
            long firstPos;
            long lastPos;
            if (first.length() == 0) {
                firstPos = Math.max(0, length - Long.parseLong(last));
                lastPos = length - 1;
            } else {
                firstPos = Long.parseLong(first);
                lastPos = (last.length() == 0) ? length - 1 : Math.min(Long.parseLong(last), length - 1);
            }
            req.setHeader("Range", "bytes " + firstPos + "-" + lastPos);
        } catch (NumberFormatException e) {
        }
    }

    private static void postFile(HTTPRequest req, File file, String mimeType) {
        setRange(req, file.length());
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            HTTPResponse res = new HTTPResponse();
            res.setStatusCode(HTTPStatus.OK);
            res.setContentType(mimeType);
            res.setHeader("Accept-Ranges", "bytes");
            res.setContentLength(file.length());
            res.setContentInputStream(in);
            req.post(res);
        } catch (IOException e) {
            req.returnResponse(HTTPStatus.NOT_FOUND);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static void postData(HTTPRequest req, byte[] data, String mimeType) {
        if (data == null) {
            req.returnResponse(HTTPStatus.NOT_FOUND);
            return;
        }
        setRange(req, data.length);
        HTTPResponse res = new HTTPResponse();
        res.setStatusCode(HTTPStatus.OK);
        res.setContentType(mimeType);
        res.setHeader("Accept-Ranges", "bytes");
        res.setContent(data);
        req.post(res);
    }

    /** The image scaled down to fit width x height, as JPEG bytes; null if it cannot be decoded. */
    private static byte[] scaleImage(String path, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min(1f, Math.min((float) width / bitmap.getWidth(),
                (float) height / bitmap.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                Math.max(1, (int) (bitmap.getHeight() * scale)), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
        if (scaled != bitmap) {
            scaled.recycle();
        }
        bitmap.recycle();
        return out.toByteArray();
    }

    /**
     * A SearchCriteria string of the ContentDirectory:1 grammar: "*", or relational expressions
     * "property op \"value\"" (op one of =, !=, <, <=, >, >=, contains, doesNotContain and
     * derivedfrom) and "property exists true|false", joined with "and" (binds first) and "or" and
     * grouped with parentheses. A property is an element of the object (dc:title, upnp:class, res,
     * ...), "@name" an attribute of the object, "element@name" one of an element. Numbers compare
     * as numbers, other values case-insensitively; an expression on a property the object has not
     * is false, but for exists. Read by recursive descent over the tokens at each match.
     */
    private static class SearchCriteria {
        private List<String> tokens;
        private int pos;

        /** The criteria; null if the string is not of the grammar. */
        static SearchCriteria parse(String str) {
            SearchCriteria criteria = new SearchCriteria();
            if (str == null || str.trim().length() == 0 || str.trim().equals("*")) {
                return criteria;
            }
            criteria.tokens = tokenize(str);
            try {
                // a reading against an empty object checks the syntax
                if (criteria.tokens != null) {
                    criteria.matches(new ContentNode());
                    return criteria;
                }
            } catch (IllegalArgumentException e) {
            }
            return null;
        }

        /**
         * "(", ")", words, and quoted strings (kept with their opening quote, \" and \\ unescaped);
         * null if a quote is open.
         */
        private static List<String> tokenize(String str) {
            List<String> tokens = new ArrayList<String>();
            int i = 0;
            int len = str.length();
            while (i < len) {
                char c = str.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '(' || c == ')') {
                    tokens.add(String.valueOf(c));
                    i++;
                } else if (c == '"') {
                    StringBuilder value = new StringBuilder("\"");
                    i++;
                    while (i < len && str.charAt(i) != '"') {
                        if (str.charAt(i) == '\\' && i + 1 < len) {
                            i++;
                        }
                        value.append(str.charAt(i));
                        i++;
                    }
                    if (i >= len) {
                        return null;
                    }
                    i++;
                    tokens.add(value.toString());
                } else {
                    int start = i;
                    while (i < len && !Character.isWhitespace(str.charAt(i))
                            && "\"()".indexOf(str.charAt(i)) < 0) {
                        i++;
                    }
                    tokens.add(str.substring(start, i));
                }
            }
            return tokens;
        }

        boolean matches(ContentNode node) {
            if (tokens == null) {
                return true;
            }
            pos = 0;
            boolean result = orExp(node);
            if (pos < tokens.size()) {
                throw new IllegalArgumentException("unexpected " + tokens.get(pos));
            }
            return result;
        }

        // Each expression is read whole (no short cut), so that every reading checks the syntax.

        private boolean orExp(ContentNode node) {
            boolean result = andExp(node);
            while (accept("or")) {
                result |= andExp(node);
            }
            return result;
        }

        private boolean andExp(ContentNode node) {
            boolean result = term(node);
            while (accept("and")) {
                result &= term(node);
            }
            return result;
        }

        private boolean term(ContentNode node) {
            if (accept("(")) {
                boolean result = orExp(node);
                if (!accept(")")) {
                    throw new IllegalArgumentException("missing )");
                }
                return result;
            }
            String prop = next();
            String op = next().toLowerCase(Locale.US);
            String value = next();
            boolean exists = op.equals("exists");
            if (prop.startsWith("\"") || prop.equals("(") || prop.equals(")")
                    || !(exists ? value.matches("(?i)true|false") : value.startsWith("\""))) {
                throw new IllegalArgumentException("invalid " + prop + " " + op + " " + value);
            }
            String actual = getValue(node, prop);
            if (exists) {
                return (actual != null) == value.equalsIgnoreCase("true");
            }
            value = value.substring(1);
            String text = (actual == null) ? "" : actual;
            int c = compare(text, value);
            boolean contains = text.toLowerCase().contains(value.toLowerCase());
            boolean result;
            switch (op) {
            case "=": result = c == 0; break;
            case "!=": result = c != 0; break;
            case "<": result = c < 0; break;
            case "<=": result = c <= 0; break;
            case ">": result = c > 0; break;
            case ">=": result = c >= 0; break;
            case "contains": result = contains; break;
            case "doesnotcontain": result = !contains; break;
            case "derivedfrom": result = text.equals(value) || text.startsWith(value + "."); break;
            default: throw new IllegalArgumentException("unknown operator " + op);
            }
            return actual != null && result;
        }

        private String next() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("criteria end early");
            }
            return tokens.get(pos++);
        }

        private boolean accept(String word) {
            if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word)) {
                pos++;
                return true;
            }
            return false;
        }

        /** The value of a property of the node; null if the node has not that property. */
        private static String getValue(ContentNode node, String prop) {
            int at = prop.indexOf('@');
            Node element = (at == 0) ? node
                    : node.getProperty((at < 0) ? prop : prop.substring(0, at));
            if (element == null || at < 0) {
                return (element == null) ? null : element.getValue();
            }
            Attribute attr = element.getAttribute(prop.substring(at + 1));
            return (attr == null) ? null : attr.getValue();
        }

        private static int compare(String a, String b) {
            try {
                return Long.compare(Long.parseLong(a.trim()), Long.parseLong(b.trim()));
            } catch (NumberFormatException e) {
                return a.compareToIgnoreCase(b);
            }
        }
    }
}
