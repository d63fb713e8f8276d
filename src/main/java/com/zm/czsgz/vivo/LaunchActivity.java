/*
 * Runs the startup flow before handing off to MainActivity: a storage-permission step, then a
 * check of a version string from the server, then, if it differs from the stored one, a download
 * of a resource zip that is unpacked under preloadPath. Control goes onCreate → requestPermission
 * → dialog or onRequestPermissionsResult → checkGameVersion on a worker thread → preloadGame →
 * downloadGameRes on another thread → unzip → a UI-thread block that saves the version and starts
 * MainActivity. The SharedPreferences file "share" keeps the state between launches: gameVersion,
 * noPermission and PermissionTime. Worker threads report progress through pb and report status
 * text through runOnUiThread helpers that set btn_load.
 */
package com.zm.czsgz.vivo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zm.czsgz.vivo.activity.MainActivity;
import com.zm.czsgz.vivo.dialog.PermissionDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class LaunchActivity extends Activity {

    /**
     * Set to the running activity in onCreate so other code can reach it statically; nothing in
     * this class resets it.
     */
    public static LaunchActivity instance = null;
    private ProgressBar pb;
    private TextView btn_load;
    private TextView textV;
    //游戏入口地址
    private final String gameUrl = "http://tool.egret-labs.org/Weiduan/game/index.html";
    //保存游戏下载后的存储路径
    private String preloadPath;
    //读取服务器版本号
    private String gameVersion = "";
    private int downFileSize = 0;
    private int fileSize = 0;
    /**
     * Both URLs are read from string resources in onCreate: gameVersionUrl returns a plain-text
     * version, zipUrl the resource archive.
     */
    private String gameVersionUrl;
    private String zipUrl;

    private Context mContext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_launch);

        zipUrl=getString(R.string.gameZipUrl);
        gameVersionUrl=getString(R.string.gameVersionUrl);
        // Root of all downloaded resources, with one subfolder per platform string resource; it is
        // handed to MainActivity as the "preloadPath" extra.
        preloadPath = "/sdcard/com.zm.czsgz/"+getString(R.string.platform);

        instance = this;
        mContext = this.getApplicationContext();

        //先初始化视图
        btn_load = findViewById(R.id.btn_load);
        pb = findViewById(R.id.down_pb);
        //禁止媒体扫描
        File file = new File(preloadPath, ".nomedia");
        try
        {
            // The parent folder must exist before createNewFile, which would otherwise throw; a
            // failure here is only logged and startup carries on.
            file.getParentFile().mkdirs();
            if(!file.exists())
                file.createNewFile();
        }catch (IOException ioe){
            Log.e("IOException", "exception in createNewFile() method");
        }
        // Each launch begins with the permission step; onRestart repeats it when the user comes
        // back.
        requestPermission();
    }

    /**
     * On API 23 and above, shows PermissionDialog, whose confirm button opens this app's page in
     * system settings. Below API 23, permissions are granted at install time, so it goes straight
     * to the version check.
     */
    private void showPermissionSettingsDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// 6.0才用动态权限
            PermissionDialog permissionDialog = new PermissionDialog(this);
            permissionDialog
                    .setOnCertainButtonClickListener(new PermissionDialog.OnCertainButtonClickListener() {

                        @Override
                        public void onCertainButtonClick() {
                            // 去授权
                            Intent intent = new Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri
                                    .fromParts("package", getPackageName(), null);// 注意就是"package",不用改成自己的包名
                            intent.setData(uri);
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
            permissionDialog.show();
        } else {
            checkGameVersion();
        }

    }

    /**
     * 检查游戏新版本
     */
    private void checkGameVersion(){
        // The network call must run off the main thread; its result decides between opening
        // MainActivity directly and calling preloadGame.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                URL url;
                HttpURLConnection conn;
                try {
                    url = new URL(gameVersionUrl);
                    conn = (HttpURLConnection)url.openConnection();
                    //连接成功
                    if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
                        //获取输入流
                        InputStream in = conn.getInputStream();
                        //读取服务端txt文件内容
                        String serverVersion = ReadStream(in);

                        SharedPreferences sp = getSharedPreferences("share",MODE_PRIVATE);
                        // The default "1.0.0" means a fresh install counts as version 1.0.0, so a
                        // server reply of exactly "1.0.0" needs no download. The match is exact on
                        // the whole response body, so any other text, including extra whitespace,
                        // leads to preloadGame.
                        String localVersion = sp.getString("gameVersion", "1.0.0") ;
                        // Kept in the field so that unzip can store it as the local version, and
                        // only after extraction has finished.
                        gameVersion = serverVersion;
                        if(localVersion != null){
                            if(localVersion.equals(serverVersion)){

                                ShowTextLastVersion();
                                Intent mainIntent = new Intent();
                                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mainIntent.setClass(LaunchActivity.this,  MainActivity.class);
                                mainIntent.putExtra("preloadPath",preloadPath);
                                LaunchActivity.this.startActivity(mainIntent);
                                LaunchActivity.this.finish();
                            }else{
                                preloadGame();
                            }
                        }else{
                            if(serverVersion.equals("1.0.0")){
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString("gameVersion", "1.0.0");
                                editor.commit();
                                Intent mainIntent = new Intent();
                                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mainIntent.setClass(LaunchActivity.this,  MainActivity.class);
                                mainIntent.putExtra("preloadPath",preloadPath);
                                LaunchActivity.this.startActivity(mainIntent);
                                LaunchActivity.this.finish();
                            }
                        }


                    }else{
                        // A non-200 reply only shows a message; the flow stops here and the user
                        // has to reopen the app.
                        ShowFailError("网络连接失败，没有找到更新文件，请检查网络后重新打开游戏");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    ShowFailError("网络连接失败，请检查网络后重新打开游戏");
                }catch (Exception e){
                    e.printStackTrace();

                }
            }
        };
        //开启下载线程
        new Thread(r).start();
    }

    /**
     * 下载游戏资源
     */
    private void preloadGame(){
        // Builds the target folder from the directory part of gameUrl, for example preloadPath +
        // "/http/host/a/", creates it if needed and then downloads zipUrl into it.
        String localDir = preloadPath + "/" + getFileDirByUrl(gameUrl);
        File dirFile = new File(localDir);
        if(!dirFile.exists()){
            dirFile.mkdirs();
        }
        downloadGameRes(zipUrl, localDir);
    }

    /**
     * 根据一个zip地址下载资源，并解压到本地
     * @param url
     * @param saveDir
     */
    private void downloadGameRes(final String url, final String saveDir){
        // When called from preloadGame, saveDir ends with '/' because getFileDirByUrl keeps the
        // trailing slash, so the archive lands as game.zip inside that folder.
        final String tempZipFileName = saveDir +"game.zip";
        final File file = new File(tempZipFileName);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                URL u;
                HttpURLConnection conn = null;
                InputStream in = null;
                FileOutputStream fio = null;
                boolean hasError = false;
                try {
                    // A leftover archive is deleted first because the stream below opens in append
                    // mode; without this, new bytes would be added after the old ones.
                    FileHelper.deleteFile(saveDir + "game.zip");
                    u = new URL(url);
                    conn = (HttpURLConnection)u.openConnection();
                    //连接成功
                    if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
                        //获取输入流
                        in = conn.getInputStream();
                        //写入本地zip文件
                        fio = new FileOutputStream(file, true);
                        byte[] buf = new byte[4096];
                        int num = -1;
                        ShowTextDownLoadVersion();
                        // getContentLength gives the byte count that is used as the progress
                        // maximum, or -1 when the server sends no length header.
                        long fileSize = conn.getContentLength();
                        int downSize = 0;
                        LaunchActivity.this.pb.setMax((int)fileSize);
                        LaunchActivity.this.pb.setProgress(0);
                        //开始反回数据流
                        while((num = in.read(buf)) != -1){
                            fio.write(buf, 0, num);
                            // downSize counts the bytes actually written, for example 4096 per
                            // full buffer, so progress reaches the maximum when the loop ends.
                            downSize += num;
                            LaunchActivity.this.pb.setProgress(downSize);
                        }
                        Log.i("wushuang", "下载成功");

                    }else{
                        hasError = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    hasError = true;
                }finally {
                    // The streams and the connection are closed in every outcome. A failure while
                    // closing also sets hasError, so a possibly incomplete archive is not
                    // unzipped.
                    try {
                        if(fio!=null)
                            fio.close();
                        if(in!=null)
                            in.close();
                        if(conn!=null)
                            conn.disconnect();
                    }catch (Exception ex){
                        ex.printStackTrace();
                        hasError = true;
                    }
                }
                // Extraction runs on this same download thread, after the archive file is closed.
                if(!hasError) {
                    unzip(file);

                }else{
                    ShowFailError("网络连接失败，请检查网络后重新打开游戏");
                }
            }
        };
        //开启下载线程
        new Thread(r).start();
    }


    //读取文件流
    private String ReadStream(InputStream is) throws IOException{
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int b = -1;
        byte[] buf = new byte[4096];
        while((b = is.read(buf)) != -1){
            bo.write(buf, 0, b);
        }
        String readTxt = bo.toString();
        is.close();
        bo.close();
        return readTxt;
    }
    /**
     * The ShowText helpers post a fixed status label to btn_load through runOnUiThread, because
     * they are called from worker threads.
     */
    private void ShowTextLastVersion(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btn_load.setText("已是最新资源");
            }
        });
    }

    private void ShowTextDownLoadVersion(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btn_load.setText("正在下载最新资源");
            }
        });
    }
    private void ShowTextIsUpzip(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btn_load.setText("正在解压");
            }
        });
    }

    /**
     * Takes the message as a parameter so that each failure point can report its own text; it only
     * changes the label, so the user stays on this screen.
     */
    private void ShowFailError(final String content){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btn_load.setText(content);
            }
        });
    }

    /**
     * Starts MainActivity with preloadPath from the UI thread and leaves this activity open.
     */
    private void startGame(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(LaunchActivity.this, MainActivity.class);      //你要转向的Activity
                intent.putExtra("preloadPath",preloadPath);
                LaunchActivity.this.startActivity(intent);
            }
        });
    }

    /**
     * Extracts each entry into the archive's own folder and resets the progress bar for every
     * entry. It then deletes the archive, stores gameVersion and opens MainActivity. Any failure
     * shows a message and returns before the version is saved, so the next launch still sees a
     * mismatch and downloads again.
     */
    private void unzip(File file) {
        final int BUFFER = 4096;
        String savePath = file.getParent() + "/";
        try{
            FileInputStream fis = new FileInputStream(file.getAbsolutePath());
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry entry = null;
            //循环解压每一个文件
            while((entry = zis.getNextEntry()) != null) {
                try {
                    int count;
                    byte data[] = new byte[BUFFER];

                    String strEntry = entry.getName();
                    File entryFile = new File(savePath + strEntry);
                    // Entries whose canonical path falls outside savePath, for example names that
                    // contain "../", are skipped.
                    if (!isInsideDir(entryFile, savePath)) {
                        continue;
                    }

                    //如果是目录，就先创建目录
                    if (strEntry.endsWith("/")) {
                        entryFile.mkdirs();
                        continue;
                    }

                    // A file entry may come before any entry for its directory, so missing parent
                    // folders are created here as well.
                    File entryDir = new File(entryFile.getParent());
                    if (!entryDir.exists()) {
                        entryDir.mkdirs();
                    }
                    FileOutputStream fos = new FileOutputStream(entryFile);
                    BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);

                    ShowTextIsUpzip();
                    // Progress is tracked per entry: the bar goes back to 0, and its maximum
                    // becomes this entry's uncompressed size.
                    int fileSize =(int) entry.getSize();
                    int unzipSize = 0;
                    LaunchActivity.this.pb.setMax(fileSize);
                    LaunchActivity.this.pb.setProgress(0);

                    while ((count = zis.read(data, 0, BUFFER)) != -1) {
                        dest.write(data, 0, count);
                        unzipSize += count;
                        LaunchActivity.this.pb.setProgress(unzipSize);
                    }
                    // Closing dest also closes fos, while zis stays open for the next entry.
                    dest.flush();
                    dest.close();
                }catch(Exception ex){
                    ex.printStackTrace();
                    ShowFailError("资源解压失败，请重新打开游戏");
                    // Returning here skips both the archive deletion and the version save below.
                    return;
                }
            }
            zis.close();
        }catch (Exception ex){
            ex.printStackTrace();
            ShowFailError("资源解压失败，请重新打开游戏");
            return;
        }
        // The archive is deleted only after every entry has been read.
        file.delete();

        // Saving gameVersion is the last step, so the local version changes only after a full
        // extraction.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btn_load.setText("更新完成");
                SharedPreferences sp = getSharedPreferences("share",MODE_PRIVATE);

                SharedPreferences.Editor editor = sp.edit();
                editor.putString("gameVersion", gameVersion);
                editor.commit();
                Intent mainIntent = new Intent();
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mainIntent.setClass(LaunchActivity.this, MainActivity.class);
                mainIntent.putExtra("preloadPath",preloadPath);
                LaunchActivity.this.startActivity(mainIntent);
                LaunchActivity.this.finish();
            }
        });
    }

    /**
     * A separator is added to the canonical base so that a sibling such as /x/gamedir2 does not
     * pass for base /x/gamedir. If a canonical path can't be resolved, the IOException reaches
     * unzip, which treats it as an extraction failure.
     */
    private static boolean isInsideDir(File file, String dir) throws IOException {
        String base = new File(dir).getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * 根据原始url传换为对应的目录地址
     * @param urlString
     * @return
     */
    private static String getFileDirByUrl(String urlString) {
        // 请注意，处理的时候，请保证输入的是确定是一个文件的地址，而不是目录地址
        int slashIndex = urlString.lastIndexOf('/');
        return urlString.substring(0, slashIndex+1).replaceFirst("://",
                "/").replace(":", "#0A");
    }

    /**
     * Re-runs the permission flow whenever the activity comes back from the background, for
     * example after the user visits settings.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        requestPermission();
    }


    /**
     * Request code 111 used below must match the case handled in onRequestPermissionsResult.
     */
    private static String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private static Boolean isOpenPermission = false;
    /**
     * On API 23 and above, stored flags decide the path. If noPermission is true, MainActivity
     * opens directly. Otherwise a prompt is shown on first run (PermissionTime 0) or once two days
     * have passed since the last denial; in between, MainActivity opens without a version check.
     * These direct launches pass no preloadPath extra. Below API 23, the version check runs at
     * once.
     */
    private void requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            SharedPreferences sp = getSharedPreferences("share",MODE_PRIVATE);
            boolean noPermission = sp.getBoolean("noPermission",false) ;
            if(!noPermission){
                long PermissionTime = sp.getLong("PermissionTime",0);
                if(PermissionTime == 0){
                    new AlertDialog.Builder(this).setTitle("权限申请通知")
                            .setMessage("游戏热更新需要获取您的文件读写权限，不允许的话可能会影响您的游戏体验")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {

                                    // If both permissions are already granted, the version check
                                    // starts immediately. Otherwise the system request is made
                                    // with code 111, and onRequestPermissionsResult continues the
                                    // flow.
                                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                                            checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                                        checkGameVersion();

                                    } else {
                                        requestPermissions(permissions, 111);
                                    }
                                }
                            }).show();
                }else{

                    // 距上次申请满两天后再次申请
                    long nowTime = System.currentTimeMillis();
                    long afterTime = nowTime - PermissionTime;
                    // Two days is 1000·60·60·24·2 = 172,800,000 ms, which still fits in an int.
                    if(afterTime >= 1000 * 60 * 60 * 24 * 2){
                        new AlertDialog.Builder(this).setTitle("权限申请通知")
                                .setMessage("游戏热更新需要获取您的文件读写权限，不允许的话可能会影响您的游戏体验")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface arg0, int arg1) {

                                        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                                                checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                                            checkGameVersion();

                                        } else {
                                            requestPermissions(permissions, 111);
                                        }
                                    }
                                }).show();
                    }

                    else {
                        // Still inside the two-day wait: the prompt is skipped, and no version
                        // check or download takes place.
                        Intent mainIntent = new Intent();
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mainIntent.setClass(LaunchActivity.this, MainActivity.class);
                        LaunchActivity.this.startActivity(mainIntent);
                        LaunchActivity.this.finish();
                    }
                }
            }else{
                Intent mainIntent = new Intent();
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mainIntent.setClass(LaunchActivity.this, MainActivity.class);
                LaunchActivity.this.startActivity(mainIntent);
                LaunchActivity.this.finish();
            }

        } else {
            checkGameVersion();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 111:
                // Only the first result is checked, which belongs to WRITE_EXTERNAL_STORAGE, the
                // first entry of the requested array.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The user allowed the permission
                    Log.i("LaunchActivity", "onRequestPermissionsResult granted");
                   checkGameVersion();
                } else {
                    // The user did not allow the permission
                    Log.i("LaunchActivity", "onRequestPermissionsResult denied");
                    // An empty result array means the request was interrupted; then nothing is
                    // stored and this screen stays open.
                    if(grantResults.length > 0){
                       SharedPreferences sp = getSharedPreferences("share",MODE_PRIVATE);
                       SharedPreferences.Editor editor = sp.edit();
                       // noPermission becomes true when the system would no longer show a
                       // rationale, which is the case after the user chose not to be asked again.
                       // PermissionTime starts the two-day wait that requestPermission checks.
                       editor.putBoolean("noPermission", !shouldShowRequestPermissionRationale(permissions[0]));
                       editor.putLong("PermissionTime", System.currentTimeMillis());
                       editor.commit();
                        Intent mainIntent = new Intent();
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mainIntent.setClass(this, MainActivity.class);
                        startActivity(mainIntent);
                        finish();
                    }
                }
                break;
        }
    }

    /**
     * Shows a hint whose confirm button opens this app's details page in system settings; if that
     * activity can't be started, the error is only printed.
     */
    private void showWarningDialog() {
        new AlertDialog.Builder(this).setTitle("友情提示！")
                .setMessage("请前往设置->应用->三国志传->权限中打开相关权限，获得更好的游戏体验！")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);

                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).show();
    }
}
