/*
 * Maps web asset URLs to files under the app's external cache directory and reads, writes,
 * compares and deletes them. Each URL is reduced to its path and passed through resolveCacheFile,
 * which rejects any path whose canonical form leaves that directory. Failures are mostly signalled
 * with null or false, but checkIsSameFile answers true when hashing or closing throws.
 */
package cc.dormerex.lib_webview;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.WebResourceRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CacheUtils {

    private static final String TAG = "CacheUtils";

    // 可以写入的外部存储
    public static boolean isExternalStorageWritable =
            Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

    /**
     * 通过文件资源链接查询缓存文件
     * */
    public static File getCacheFileByUrl(Context context, String $url) {
        File file = null;
        try {
            String $path = Uri.parse($url).getPath();
            File cacheFile = resolveCacheFile(context, $path);
            try (FileInputStream fileInputStream = new FileInputStream(cacheFile)) {
                if (cacheFile.exists() && fileInputStream.available() != 0) {
                    return cacheFile;
                }
            }

        } catch (IOException e) {
        }
        return file;
    }

    /**
     * 通过文件资源链接创建缓存文件
     * */
    public static File createCacheFileByUrl(Context context, String $url) {
        try {
            String $path = Uri.parse($url).getPath();

            // Group 1 is the directory part and group 2 the last segment with a dot extension.
            // Example: /easy/static/js/a.js splits into /easy/static/js and /a.js. /easy/index
            // does not match, so null is returned.
            Pattern p = Pattern.compile("^(.*)(\\/.+\\.\\w+)$");
            Matcher matcher = p.matcher($path);

            if (matcher.find()) {
                String $file = matcher.group(1);
                if ($file != null) {

                    File parentFile = resolveCacheFile(context, $file);
                    if(!parentFile.exists()){
                        parentFile.mkdirs();
                    }else {
                        parentFile.createNewFile();
                    }


                    // An existing file is deleted rather than truncated, and a missing one is
                    // created empty. Opening it for writing recreates it either way.
                    File cacheFile = resolveCacheFile(context, $path);
                    if (cacheFile.exists()) {
                        cacheFile.delete();
                    } else {
                        cacheFile.createNewFile();
                    }
                    return cacheFile;
                }
            }

            return null;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    public static void delete(Context context, String $url) {
        String $path = Uri.parse($url).getPath();
        File cacheFile;
        try {
            // A path that escapes the cache dir is skipped without error.
            cacheFile = resolveCacheFile(context, $path);
        } catch (IOException e) {
            return;
        }
        if (cacheFile.exists()) {
            cacheFile.delete();
        }
    }

    private static File resolveCacheFile(Context context, String $path) throws IOException {
        // Without an external cache dir, File(null, path) uses the path alone, and base becomes
        // the canonical current directory.
        File baseDir = context.getExternalCacheDir();
        File file = new File(baseDir, $path);
        String base = (baseDir != null ? baseDir : new File("")).getCanonicalPath();
        String target = file.getCanonicalPath();
        // The trailing separator makes the prefix test match whole directory names: base /x/c
        // accepts /x/c/a.js but rejects /x/c2/a.js. Any ".." segments are already collapsed by
        // getCanonicalPath.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!target.equals(base) && !target.startsWith(prefix)) {
            throw new IOException("Path outside cache directory: " + $path);
        }
        return file;
    }

    public static FileOutputStream createFileOutStream(File file) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
        } catch (Exception e) {
        }
        return fileOutputStream;
    }

    public static FileInputStream createFileInputStream(File file) {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
        } catch (Exception e) {
        }
        return fileInputStream;
    }

    public static void save(Context context, String $url, byte[] bytes) {
        File cacheFile = createCacheFileByUrl(context, $url);

        // When createCacheFileByUrl returns null, the stream is null and the write throws, which
        // is printed. Try-with-resources skips closing a null resource.
        try (FileOutputStream fileOutputStream = createFileOutStream(cacheFile)) {
            fileOutputStream.write(bytes);
            fileOutputStream.flush();
            Log.i(TAG, "保存文件:" + $url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断链接是否为需要缓存的 js/css/html 文件
     */
    public static boolean checkUrlIsNeedCache(String $url) {
        // getPathSegments leaves out the query, so /a/b.js?v=1 checks b.js and matches. The root
        // path has no segments and returns false.
        List<String> strings = Uri.parse($url).getPathSegments();
        if (strings.isEmpty()) return false;
        String lastItem = strings.get(strings.size() - 1);
        return Pattern.matches("^.*\\.(js|css|html)$", lastItem);
    }

    public static boolean checkUrlIsHtml(WebResourceRequest request) {
        Map<String, String> headers = request.getRequestHeaders();

        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // The header name is matched ignoring case and the value by substring, so
            // "text/html,application/xhtml+xml" counts as HTML.
            if (entry.getKey().equalsIgnoreCase("Accept")) {
                if (entry.getValue().toLowerCase().contains("text/html")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean checkIsSameFile(Context context, String $url, InputStream inputStream) {
        // Both streams are closed on exit. A missing cache file gives a null stream whose hash is
        // null, so the result is false.
        try (InputStream cacheFileInputStream = createFileInputStream(getCacheFileByUrl(context, $url));
             InputStream ignored = inputStream) {
            String o1 = getMD5FromInputStream(cacheFileInputStream);
            String o2 = getMD5FromInputStream(inputStream);
            if (o1 != null && o2 != null) {
                return o1.equals(o2);
            }
        } catch (Exception e) {
            return true;
        }

        return false;
    }

    private static String getMD5FromInputStream(InputStream inputStream) {
        try {
            int BUFFER_SIZE = 1024;
            // Decodes the bytes as UTF-8 in 1024-char chunks and hashes the decoded text, so files
            // are compared as text. Any exception, including a null stream, returns null.
            char[] buffer = new char[BUFFER_SIZE];
            int bytesRead;
            StringBuilder out = new StringBuilder();


            Reader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);

            for (; ; ) {
                if (!((bytesRead = inputStreamReader.read(buffer, 0, buffer.length)) >= 0))
                    break;
                out.append(buffer, 0, bytesRead);
            }
            return MD5Hepler.get(out.toString());
        } catch (Exception ex) {
            Logger.error("Unable to process HTML asset file. This is a fatal error", ex);
            return null;
        }
    }
}
