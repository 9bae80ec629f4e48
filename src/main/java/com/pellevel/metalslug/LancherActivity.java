package com.pellevel.metalslug;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.hjdt.bz1.R;

/**
 * Splash screen that opens MainActivity only after both a 1.5 second delay and a load attempt of
 * the loading page have ended.
 */
public class LancherActivity extends Activity {

        private boolean _isTimeEnd = false;
        private boolean _isLoadEnd = false;

        private static LancherActivity instance;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            instance = this;
            // 隐藏手机上的状态栏，状态栏就是最上的一栏，显示时间手机电量等状态信息的地方。
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // 这一句设置了布局文件，这个布局文件在activity_main.xml里面会有所描述
            setContentView(R.layout.activity_main);

            // 1.5秒延迟后，尝试跳转到主界面
            new Thread(){
                @Override
                public void run() {
                    try {
                        sleep(1500);
                        // Set on the UI thread, where the page callbacks also run. Whichever of the
                        // timer or the page load ends last performs the jump.
                        instance.runOnUiThread(new Runnable() {
                            public void run() {
                                instance._isTimeEnd = true;
                                instance.starTiaoZhuan();
                            }
                        });
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }.start();

            // 加载完成或失败后，尝试跳转到主界面
            {
                WebView w = new WebView(this);
                // This WebView is never added to a layout. It only serves to detect when the page
                // has finished or failed.
                w.loadUrl("https://game-res.example/v_metalslug_shoufa/loading.html");

                w.setWebViewClient(new WebViewClient(){
                    @Override
                    public void onPageFinished(WebView webView, String url) {

                        instance._isLoadEnd = true;
                        instance.starTiaoZhuan();
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        // An error also counts as the end of loading, so a failed page still lets
                        // the launcher move on.
                        instance._isLoadEnd = true;
                        instance.starTiaoZhuan();
                    }

                });
            }
        }

        // 收尾，跳转的时刻
        protected void starTiaoZhuan() {

            // Both flags must be true. An earlier caller returns here and leaves the jump to the
            // later one, and a page callback after the jump finds the launcher finishing.
            if (!_isTimeEnd || !LancherActivity.instance._isLoadEnd || isFinishing()){
                return;
            }
            Intent intent = new Intent(LancherActivity.instance, MainActivity.class);
            startActivity(intent);
            // 关闭当前的activity
            finish();
        }

        @Override
        public void finish() {
            super.finish();
        }


    }
