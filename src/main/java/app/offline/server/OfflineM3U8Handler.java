/*
 * Serves offline HLS playback of one downloaded resource through the local server, choosing a
 * branch by URI prefix. Playlist requests get the resource's offline m3u8 text from
 * M3U8FileService. Key and segment requests find a file by exact name in the resource's download
 * folder and return its bytes. A request whose Host header fails the check, or whose URI matches
 * no branch, gets the response unchanged.
 */
package app.offline.server;

import android.text.TextUtils;
import android.util.Log;

import com.weldemex.cloud.core.biz.M3U8FileService;
import com.weldemex.cloud.core.biz.M3U8FileServiceImpl;
import com.weldemex.cloud.core.entity.M3U8Resource;
import com.weldemex.cloud.core.utils.FileIOUtils;
import com.weldemex.cloud.core.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/**
 * 离线模式下的request请求处理器
 **/

public class OfflineM3U8Handler implements HttpRequestHandler {

    /**
     * Names both the resource looked up in the service and the subfolder of the download
     * directory; it is fixed for each handler.
     */
    public String resourceName;
    public M3U8FileService m3u8Service;

    public OfflineM3U8Handler(String resourceName) {
        this.resourceName = resourceName;
        m3u8Service = new M3U8FileServiceImpl();
    }

    @Override
    public void handle(HttpRequest httpRequest, HttpResponse httpResponse, HttpContext httpContext) throws IOException {
        Header host = httpRequest.getFirstHeader("Host");
        if (host == null || !"localhost:8800".startsWith(host.getValue())) {
            return;
        }
        String requestUri = httpRequest.getRequestLine().getUri();
        // Drops the leading slash, so "/playlist.m3u8" becomes "playlist.m3u8".
        String uri = requestUri.substring(1);

        // Branches are tried in order, so a URI starting with "playlist" is served here even if it
        // also carries schoolId.
        if (uri.startsWith("playlist")) {
            // 说明是访问m3u8的path地址，返回m3u8文件内容
            Log.d("flag--", "handle: ");
            M3U8Resource m3U8Resource = m3u8Service.getM3U8Resource(this.resourceName);
            StringEntity entity = new StringEntity(m3U8Resource.getOfflineContent(), "utf-8");
            entity.setContentType("application/vnd.apple.mpegurl");
            entity.setContentEncoding("utf-8");
            httpResponse.setEntity(entity);
        } else if (uri.startsWith("ext_x_key")) {
            // 访问key的path地址，返回key的文件内容
            String keyName = uri.substring(10);
            File mediaFolder = new File(Utils.getDownloadDirectory(1) + "/" + this.resourceName);
            if (!mediaFolder.exists() && mediaFolder.listFiles() == null) {
                throw new RuntimeException("Resource Directory is not exist");
            }
            File keyFile = null;
            // Linear search by exact file name; the first match wins.
            for (File file : mediaFolder.listFiles()) {
                if (keyName.equals(file.getName())) {
                    keyFile = file;
                    break;
                }
            }
            // The key is sent as the bytes that were downloaded.
            byte[] keyContent = FileIOUtils.readFile2Bytes(keyFile);
            // A missing key is logged and sent as an empty body instead of an error status.
            if (null == keyContent) {
                Log.e("flag--", "key not exists!");
                keyContent = new byte[0];
            }
            ByteArrayEntity entity = new ByteArrayEntity(keyContent);
            entity.setContentType("text/html");
            entity.setContentEncoding("utf-8");
            httpResponse.setEntity(entity);
        } else if (uri.contains("schoolId=") && uri.contains("fileGlobalId=")) {
            // 访问视频文件切片的path地址
            String segmentName = null;
            // The lookahead (?!.*\1) picks the last '/' in the URI, and group 2 captures
            // everything from there up to "schoolId="; a URI with no slash gives no match.
            Matcher m = Pattern.compile("(/)(?!.*\\1)([^>]+)?schoolId=", Pattern.DOTALL).matcher(uri);
            if (m.find()) {
                segmentName = m.group(2);
            }
            if (!TextUtils.isEmpty(segmentName)) {
                // Traced: "v/seg0.ts?x=1&schoolId=5&fileGlobalId=9" gives group "seg0.ts?x=1&",
                // which becomes "seg0.ts?x=1" here and "seg0.ts" after the split.
                segmentName = segmentName.substring(0, segmentName.length() - 1);
                // 去除url中携带的其他数据
                String[] segmentArgs = segmentName.split("[?]");
                segmentName = segmentArgs[0];
                File mediaFolder = new File(Utils.getDownloadDirectory(1) + "/" + this.resourceName);
                if (!mediaFolder.exists() && mediaFolder.listFiles() == null) {
                    throw new RuntimeException("Resource Directory is not exist");
                }
                File segmentFile = null;
                for (File file : mediaFolder.listFiles()) {
                    if (segmentName.equals(file.getName())) {
                        segmentFile = file;
                        break;
                    }
                }
                if (null == segmentFile) {
                    Log.e("playlist", "file not exists!");
                    // Answers 404 with no entity when no file in the folder has the segment name.
                    httpResponse.setStatusCode(HttpStatus.SC_NOT_FOUND);
                    return;
                }
                // FileEntity sends the segment file with the MPEG-TS content type.
                FileEntity entity = new FileEntity(segmentFile, "video/mp2t");
                httpResponse.setEntity(entity);
            } else {
                // Thrown out of handle when the regex found no name before "schoolId=".
                throw new RuntimeException("offline play:can not find segmentName in url");
            }
        }
    }
}
