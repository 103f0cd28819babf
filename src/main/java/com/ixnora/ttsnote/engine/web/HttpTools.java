/*
 * Runs the app's network calls against a notes server and a quote feed. A single background
 * thread, started by Init, polls a stack of CommonCallback jobs that AddJob fills. It fetches each
 * job's URL with OkHttp and passes the body, or for mode-1 jobs the StockManager.ParseSina result,
 * to the job's callback. The other methods make one-off calls: blocking OkHttp posts that run on
 * the caller's thread, Volley requests for login, registration and directory removal, and
 * HttpURLConnection for upload and images. Each fixed URL and each queued job URL passes through
 * Url, so one setting redirects them all. Init must run before AddJob, because the job stack and
 * client are created on the worker thread.
 */
package com.ixnora.ttsnote.engine.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.icu.util.Calendar;
import android.util.Log;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ixnora.ttsnote.TtsNoteApplication;
import com.ixnora.ttsnote.common.CommonCallback;
import com.ixnora.ttsnote.common.CommonTools;
import com.ixnora.ttsnote.engine.PrefsHelper;
import com.ixnora.ttsnote.engine.login.MySingleton;
import com.ixnora.ttsnote.engine.login.SessionHandler;
import com.sp.ispeecher.Tools.FileBrowse;
import com.sp.ispeecher.Tools.ZipManager;
import com.tencent.utils.NetworkUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Stack;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpTools {
    /**
     * Shared by the worker thread and the blocking helpers below; it stays null until the worker
     * thread has started.
     */
    static OkHttpClient mWebClient;
    /**
     * Written by RegisteAndLogin and read later in its Volley callbacks, so a newer call replaces
     * the activity that an earlier pending request will use.
     */
    private static Activity mActivity;
    /**
     * Pending jobs as a stack, so the newest job is served first; AddJob locks on it while
     * checking and pushing.
     */
    private static Stack<CommonCallback> mURLs;
    // Used for Tencent login.
    private static String mOpenID;

    /**
     * Loops forever. When no job is queued it sleeps 500 ms; when a job throws, the exception is
     * printed and the loop goes on, so that job is dropped rather than retried.
     */
    private static final Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
            // Created here rather than at declaration, so neither the stack nor the client exists
            // until Init starts this thread.
            mURLs = new Stack<>();
            mWebClient = new okhttp3.OkHttpClient();

            while (true) {
                try {
                    if (mURLs.size() > 0) {
                        CommonCallback job = GetJob();

                        //request
                        Request request = new Request.Builder()
                                .url(Url(job.mData))
                                .build();

                        //response
                        Response response = HttpTools.mWebClient.newCall(request).execute();
                        // string() reads the whole body at once; the callback gets text only after
                        // the full response has arrived.
                        String data = response.body().string();
                        // Mode 0 hands over the raw text; any other mode parses it with
                        // StockManager.ParseSina at nStockPosition. Both paths pass the job's
                        // nPosition back.
                        if (job.mMode == 0) {
                            job.mCallback.OnCallback(data, job.nPosition);
                        }
                        else {
                            job.mCallback.OnCallback(StockManager.ParseSina(job.nStockPosition, data), job.nPosition);
                        }
                    }
                    else {
                        Thread.sleep(500);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    });

    /** Setting ("host:port") that every request here goes to in place of the host its URL names. */
    public static final String PREF_SERVER_ADDRESS = "server_address";

    /** The URL with its scheme and host replaced by the server setting; unchanged while it is unset. */
    static String Url(String url) {
        String address = TtsNoteApplication.APP_PREFS.getString(PREF_SERVER_ADDRESS, "");
        return address.isEmpty() ? url : url.replaceFirst("^[a-z]+://[^/]+", "http://" + address);
    }

    public static void Init() {
        thread.start();
    }

    /**
     * Returns false when a mode-1 position does not need an update yet, or when a job with the
     * same nPosition is already queued; otherwise the job is pushed for the worker thread.
     */
    public static boolean AddJob(int nSinaMode, String strURL, int nPosition, int nStockPosition, CommonCallback.ICallback callback) {
        try {
            CommonCallback job = new CommonCallback();

            // Stamping here, before queueing, makes repeat requests for the same position return
            // false until StockManager.NeedUpdate allows them again.
            if (nSinaMode == 1) {   // Only used for sina stock request.
                if (!StockManager.NeedUpdate(nPosition)) {
                    return false;   // Do not need update.
                }
                // It needs update
                StockManager.UpdateTimestamp(nPosition);
            }

            // Duplicates are matched on nPosition alone, so a second job for the same position is
            // refused even if its URL differs.
            synchronized (mURLs) {
            // To prevent duplicated job.
            for(CommonCallback callbacks : mURLs) {
                if (callbacks.nPosition == nPosition)
                    return false;
            }

            job.mData = strURL;
            job.mCallback = callback;
            job.nPosition = nPosition;
            job.nStockPosition = nStockPosition;
            job.mMode = nSinaMode;

            CommonTools.Log("Add http job:" + strURL, 2);
            mURLs.push(job);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Pops the newest job, or returns null if the pop throws. The worker only calls it after
     * seeing a non-empty stack.
     */
    private static CommonCallback GetJob() {
        try {
            return mURLs.pop();

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Read without the lock, so the count is only a snapshot.
     */
    public static int GetCount() {
        return mURLs.size();
    }

    /**
     * Posts form-encoded fields, joins the response lines into one string and returns its "status"
     * integer; the result is also 0 when anything fails.
     */
    private static int login() {
        String result = "";

        int nRet = 0;

        try {
            URL url = new URL(Url("http://192.168.0.110/ttsnote/login.php"));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            String urlParameters = "uid=" + "YOUR_UID" +
                    '&' +
                    "pwd=" + "YOUR_PASSWORD" +
                    '&' +
                    "owner=" + "demo#owner#id";


            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            OutputStream os = conn.getOutputStream();
            // getBytes uses the platform default charset.
            os.write(urlParameters.getBytes());
            os.flush();
            os.close();

            BufferedReader br = new BufferedReader(new InputStreamReader(
                    (conn.getInputStream())));

            String buffer = "";
            while ((buffer = br.readLine()) != null) {
                result+=buffer;
            }

            JSONObject jObject  = new JSONObject(result);
            nRet = jObject.getInt("status");
        } catch (Exception e) {
            Log.e("log_tag", "the Error parsing data " + e);
        }
        return nRet;
    }

    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    /**
     * Sends one local file as a multipart form field named "img", prefixing the stored name with
     * the user ID. The server's reply is logged, and any failure is only logged as an empty line.
     */
    public static void uploadFile(final String fileName) {
        String filename = FileBrowse.getFileName(fileName);
        //A boundary is needed so that the target server can read differentiate strings between
//        the strings and the binary file comprising all the files
        String boundary = "*****";

//        this is what the actual end of line characters look like (and in fact are what the \r\n characters get converted to)
        String eol = "\r\n";

        try
        {
//            Setup the request:
            HttpURLConnection urlConnection = (HttpURLConnection) (new URL(Url("https://www.notes-server.example/ttsnote/upload_file.php")).openConnection());
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Charset", "UTF-8");
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

//            Build the string which should come before the actual file data
            try (DataOutputStream request = new DataOutputStream(urlConnection.getOutputStream())) {
            // Each part starts with "--" plus the boundary; the Content-Type header above must use
            // the same boundary string.
            request.writeBytes("--" + boundary + eol);
//            This is where you can change the actual file name that you wish to store the file as on the server
            request.writeBytes("Content-Disposition: form-data; name=\"img\";filename=\"" + PrefsHelper.getInstance().GetUserID() + "_" +filename+ "\"" + eol);
            // The blank line ends the part headers; the file's raw bytes follow directly.
            request.writeBytes(eol);

//            Read the file's content into the HTTP request:
            try (FileInputStream inputStream = new FileInputStream(fileName)) {
            int bytesRead;
            byte[] dataBuffer = new byte[8192];
            // Copies in 8 KB chunks; each write sends only bytesRead bytes, so a short final chunk
            // adds no padding.
            while ((bytesRead = inputStream.read(dataBuffer)) != -1)
            {
                request.write(dataBuffer, 0, bytesRead);
            }
            }

//            Add end of line characters and a string so the server knows we have reached the end of the file:
            request.writeBytes(eol);
            // The trailing "--" after the boundary marks the end of the whole multipart body.
            request.writeBytes("--" + boundary + "--" + eol);

//            Close the streams - i.e. actually send the request to the server or other end of the HTTP connection
            // Closing the request stream completes the body before the response is read.
            }

//            Finally, read the response:
            InputStream dataInputStream = urlConnection.getInputStream();
            // Reads the reply one byte at a time, and each byte becomes one char.
            StringBuffer response = new StringBuffer();
//            Note when the end of the stream is reached we receive value -1
            while(true) {
                int ch = dataInputStream.read();
                if (ch == -1)
                    break;
                response.append((char) ch);
            }
            CommonTools.Log(response.toString().trim());
        }
        catch (Exception e) {
            CommonTools.Log("");
        }
    }

    /**
     * Blocks while it posts the user's directory and owner. It returns the "filelist" array on a
     * 2xx reply, and null on a non-2xx reply or on an IO or JSON error.
     */
    public static JSONArray ListFiles() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("dir", PrefsHelper.getInstance().GetUserID());
            jsonObject.put("owner", "demo#owner#id");
            String postBody = jsonObject.toString();

            Request request = new Request.Builder()
                    .url(Url("https://www.notes-server.example/ttsnote/listfiles.php"))
                    .post(RequestBody.create(JSON, postBody))
                    .build();

            Response response = mWebClient.newCall(request).execute();
            if (response.isSuccessful()) {
                String data = new String(response.body().string());
                JSONObject jsonObject1 = new JSONObject(data);
                return jsonObject1.getJSONArray("filelist");
            }
            response.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Posts the given file list for removal, only after CheckNetwork passes. On failure
     * CheckNetwork has already shown a toast and hidden the progress dialog. The reply is parsed
     * but not returned.
     */
    public static void DeleteFiles(final Activity activity, final JSONArray files) {
        if (!CheckNetwork(activity))
            return;

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("dir", PrefsHelper.getInstance().GetUserID());
            jsonObject.put("filelist", files);
            jsonObject.put("owner", "demo#owner#id");
            String postBody = jsonObject.toString();

            Request request = new Request.Builder()
                    .url(Url("https://www.notes-server.example/ttsnote/deletefiles.php"))
                    .post(RequestBody.create(JSON, postBody))
                    .build();

            Response response = mWebClient.newCall(request).execute();
            if (response.isSuccessful()) {
                String data = new String(response.body().string());
                JSONObject jsonObject1 = new JSONObject(data);
                CommonTools.Log("");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queued through Volley, so it returns at once. If building the JSON fails, the request is
     * still sent with whatever fields were set, and both listeners only log.
     */
    public static void DeleteDir(Context activity) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("dir", PrefsHelper.getInstance().GetUserID());
            jsonObject.put("owner", "demo#owner#id");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, Url("https://www.notes-server.example/ttsnote/deletedir.php"), jsonObject,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        CommonTools.Log("");
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CommonTools.Log("");
                    }
                });
        MySingleton.getInstance(activity).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Downloads the named file as a zip into the user-ID subfolder through FileBrowse.SaveFile,
     * unzips it beside itself and deletes the zip. It returns the expected text path, or null if
     * the reply is not 2xx, saving fails or an error is caught.
     */
    public static String GetFile(Context activity, String filename) {
        String ret = null;

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("dir", PrefsHelper.getInstance().GetUserID());
            jsonObject.put("file", filename);
            jsonObject.put("owner", "demo#owner#id");

            String postBody = jsonObject.toString();

            Request request = new Request.Builder()
                    .url(Url("https://www.notes-server.example/ttsnote/getfile.php"))
                    .post(RequestBody.create(JSON, postBody))
                    .build();

            Response response = mWebClient.newCall(request).execute();
            if (response.isSuccessful()) {
                byte[] bytes = response.body().bytes();
                long size = response.body().contentLength();

                String zipFilename = FileBrowse.SaveFile(activity, PrefsHelper.getInstance().GetUserID() + "/" + filename, bytes, size);

                if (zipFilename != null) {
                    ZipManager.unZipFile(zipFilename, FileBrowse.getDirName(zipFilename));
                    FileBrowse.DeleteFile(zipFilename);

                    // Drops the last four characters, the ".zip", so ".../u1/note.zip" gives
                    // ".../u1/note.txt".
                    ret = zipFilename.substring(0, zipFilename.length() - 4) + ".txt";  // Remove the .zip, add a .txt
                }
            }
            response.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    // return true means the time is correct.
    private static boolean CheckNetTime() {
        // Compares the HTTP Date header of a fixed external host (the server setting's, when set)
        // with the local clock. Any exception falls through to true, so an unreachable host never
        // blocks the caller.
        try {
            URL url = new URL(Url("http://www.baidu.com"));// 取得资源对象

            URLConnection uc = url.openConnection();// 生成连接对象
            uc.connect(); // 发出连接

            // URLConnection.getDate returns 0 when there is no Date header; that reads as far from
            // now and gives false below.
            long ld = uc.getDate();
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(ld);   // The timestamp from net;
            int day1 = calendar.get(Calendar.DAY_OF_MONTH);

            Calendar calendar1 = Calendar.getInstance();    // local timestamp
            int day2 = calendar1.get(Calendar.DAY_OF_MONTH);

            // The check uses the absolute gap in milliseconds, not the day fields. A local clock
            // 25 hours off fails; a gap of exactly 86400000 still passes.
            if (Math.abs(ld - calendar1.getTimeInMillis()) > 86400000L)   // 1 day in mill
                return false;

            CommonTools.Log("");

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Either failed check shows a toast, hides the activity's progress dialog and returns false.
     * The clock check runs only after the network type check passes.
     */
    public static boolean CheckNetwork(Activity activity) {
        String strNetwork = NetworkUtils.getNetworkTypeDesc(activity);
        CommonTools.Log("networkType:" + strNetwork);
        if ((strNetwork != "2g" && strNetwork != "3g" && strNetwork != "4g" && strNetwork != "5g" && strNetwork != "wifi")) {
            CommonTools.showToast("网络错误");
            CommonTools.HideProgressDialog(activity);
            return false;
        }

        if (!CheckNetTime()) {
            CommonTools.showToast("日期和时间错误，请检查");
            CommonTools.HideProgressDialog(activity);
            return false;
        }
        return true;
    }

    /**
     * Blocks while it posts the address, code and owner. The reply is read but nothing is
     * returned, and failures are only printed.
     */
    public static void SendVerifyCode(String strUserName, final String strCode) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("email", strUserName);
            jsonObject.put("code", strCode);
            jsonObject.put("owner", "demo#owner#id");

            String postBody = jsonObject.toString();

            Request request = new Request.Builder()
                    .url(Url("https://www.notes-server.example/ttsnote/mail/sendmail.php"))
                    .post(RequestBody.create(JSON, postBody))
                    .build();

            Response response = mWebClient.newCall(request).execute();
            if (response.isSuccessful()) {
                byte[] bytes = response.body().bytes();
                String data = new String(bytes);
                CommonTools.Log("");
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * On success it saves the user id and broadcasts "action_qq_login_success" through the
     * activity given; any other status is ignored.
     */
    public static void login(Activity activity, String strUserName, String strUserPsd) {
        JSONObject jsonObject = new JSONObject();
        SessionHandler session = new SessionHandler(activity.getApplicationContext());
        try {
            jsonObject.put("email", strUserName);
            jsonObject.put("password",strUserPsd);
            jsonObject.put("owner", "demo#owner#id");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, Url("https://notes-server.example/ttsnote/login.php"), jsonObject,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Status 0 is the only case acted on here.
                            int nRet = response.getInt("status");
                            if (nRet == 0) {
                                String strUserId = response.getString("user_id");
                                PrefsHelper.getInstance().SetUserID(strUserId);

                                Intent intent = new Intent();
                                // The user ID is already saved before this line; a reply without
                                // "login_count" throws here, so the ID stays set but no broadcast
                                // is sent.
                                intent.putExtra("intent_login_count", response.getInt("login_count"));
                                //Set the action to identify latter.
                                intent.setAction("action_qq_login_success");
                                //send broadcast
                                activity.sendBroadcast(intent);
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CommonTools.Log(error.getMessage());

                    }
                });
        MySingleton.getInstance(activity).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Registers with the open ID as the email, then on status 0 or 1 logs in with the same ID and
     * the fixed password. The progress dialog is hidden on every path: after the reply, on a
     * Volley error, and on a JSON error while building the request.
     */
    public static void RegisteAndLogin(Activity activity, String strOpenID, String userInfoJson) {
        final String strPsd = "YOUR_PASSWORD";
        mActivity = activity;

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("username", userInfoJson);    //strUserName
            jsonObject.put("password",strPsd);
            jsonObject.put("email", strOpenID);
            // Kept in a static field because the callback reads it when the reply arrives; a
            // second call before then changes which ID gets logged in.
            mOpenID = strOpenID;
            jsonObject.put("owner", "demo#owner#id");

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, Url("https://notes-server.example/ttsnote/register.php"), jsonObject,
                    new com.android.volley.Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                int nRet = response.getInt("status");
                                if (nRet == 0 || nRet == 1) {   // Registed successfully or already registed.
                                    // The three-argument Volley login, not the private form-post
                                    // one.
                                    login(mActivity, mOpenID, strPsd);
                                }
                                else {
                                    CommonTools.Log("");
                                }
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Runs after both branches and after a JSON error, so the dialog
                            // always closes once a reply is handled.
                            CommonTools.HideProgressDialog(mActivity);
                        }
                    },
                    new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            CommonTools.Log("");
                            CommonTools.HideProgressDialog(mActivity);
                        }
                    });

            MySingleton.getInstance(activity).addToRequestQueue(jsonObjectRequest);
        }
        catch (JSONException e) {
            e.printStackTrace();
            CommonTools.HideProgressDialog(mActivity);
        }
    }

    /**
     * Uses the URL exactly as given, without Url. It returns null on an IO error or out-of-memory,
     * or when BitmapFactory cannot decode the stream.
     */
    public static Bitmap getbitmap(String strUrl) {
        Bitmap bitmap = null;
        try {
            URL url = new URL(strUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream in = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
            CommonTools.Log("image download finished." + strUrl);
        }
        catch (OutOfMemoryError e) {
            CommonTools.Log("getBitmap outOfMemoryError : " + e.getMessage());
        }
        catch (IOException e) {
            CommonTools.Log("getbitmap IOException : " + e.getMessage());
        }
        return bitmap;
    }
}
