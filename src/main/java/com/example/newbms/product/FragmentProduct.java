/*
 * Android fragment that shows battery-management data decoded from the static arrays in
 * DataProcess: main readings, product details, up to four temperatures from volArray and the
 * protection-event counters. mainInfoShow starts a Timer whose background thread calls the
 * handler's handleMessage directly every 400 ms; that handler posts mainInfoDataShow to the UI
 * thread through mActivity. Each refresh also runs setProductImg, which picks a picture from
 * assets/img by matching the vendor code against file names. Two local broadcast receivers and
 * setIsDisconnect switch the disconnect label. onHiddenChanged restarts or cancels the timer, and
 * onDestroy unregisters the receivers, resets shared statics and stops the timer.
 */
package com.example.newbms.product;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.newbms.BLE.BLEActivity;
import com.example.newbms.DataProcess;
import com.example.newbms.R;
import com.example.newbms.others.DensityUtils;
import com.example.newbms.others.ToastUtil;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentProduct extends Fragment {
    /**
     * The four public statics are rewritten on each refresh so other code can read the latest
     * decoded strings without a fragment reference; onDestroy resets only batVendorCode and
     * version.
     */
    public static String BMSType="";//bms型号
    public static String version;
    public static String batVendorCode = "";
    public static String packNo = "";
    private final static String TAG = "MainInfoFragment";
    /**
     * Holds the most recently inflated layout; initView finds every widget through it, so it must
     * be assigned before initView runs.
     */
    static View view;
    public ImageView mProImg;
    /**
     * The timer and handler are created together by mainInfoShow and nulled together by
     * clearTimerHandler; a null handler is the signal that pending ticks must not refresh the
     * screen.
     */
    public Timer mainInfoTimer;
    public Handler mainInfoHandler;
    private TextView tv_BMSType;  //电池型号
    private TextView tv_batVendorCode;  //供应商代码
    private TextView tv_totalV; //电池总电压
    private TextView tv_cycleCnt; //循环周期
    private TextView tv_outVDiffer;  //单体电压差
    private TextView tv_currentC;   //充放电电流
    private TextView tv_leastCap;  //剩余可用容量

    private TextView tv_maxDischgChong; //最大允许放电电流

    private TextView tv_packCodeBar;  //电池包条码
    public TextView tv_hardwareVersion;  //硬件版本
    private TextView tv_BMSProDate;   //BMS出厂日期
    private TextView tv_cellStrings;  //电池串数
    public TextView tv_softwareVersion;  //软件版本

    private TextView tv_OVTime;   //过充报警
    private TextView tv_VDifferLTime;    //压差过低报警
    private TextView tv_chgOCTime;  //充电过流告警
    private TextView tv_UVTime;    //过放报警
    private TextView tv_VDifferHTime;    //压差过高报警
    private TextView tv_dischgOCTime;    //放电过流告警
    private TextView tv_dischgHTTime;   //电池出水口温度过高告警
    private TextView tv_chgHTTime;  //电池入水口温度过高告警
    private TextView tv_chgLTTime;  //电池入水口温度过低告警
    private TextView tv_dischgLTTime;   //电池出水口温度过低告警

    private TextView tv_minOutV;   //最小单体电压
    private TextView tv_maxOutV;    //最大单体电压
    private TextView tv_minOutVchannel;    //最小单体电压通道
    private TextView tv_maxOutVchannel;    //最大单体电压通道

    private TextView tv_maxT;   //最大温度
    private TextView tv_minT;    //最小温度
    private TextView tv_maxTChannel;    //最大温度通道
    private TextView tv_minTChannel;    //最小温度通道

    private TextView tv_addCap; //可补充容量
    private TextView tv_averV;  //平均电压
    private TextView tv_fullChgCap; //充满容量
    private TextView tv_averc;  //平均电流
    private TextView tv_packDesCap; //电池包设计容量

    public TextView tv_FCP;
    private TextView tv_FCVersion;
    private TextView tv_outTDiffer; //温差
    private TextView tv_frontChipType;
    private TextView tv_currentJobMode; //当前工作模式
    private TextView tv_cellType;
    private TextView tv_averT;  //平均温度
    private TextView tv_maxDsichgC;
    private TextView tv_preCalculDischgT;  //预估放电剩余时间
    private TextView tv_preCalculChgFullT;  //预估充电剩余时间
    private TextView tv_cellModel;  //电芯型号
    private TextView tv_salerCode;  //电芯销售商代码
    private TextView tv_splitter;   //拆分数
    private TextView tv_batProDate; //电池包出厂日期
    private TextView tv_batPackType;    //电池包型号


    /**
     * Counts image searches after the skipped calls. Because isSetImg is set when the count is
     * already 20 and the increment comes after it, searches run with counts 0 through 20, so 21
     * searches in all, then stop.
     */
    private int setImgCount=0;
    private final int MaxCount=20;//设置图片的最大次数，超过后停止设置检测
    private boolean isSetImg;//是否已停止设置图片，如果已停止就等于TRUE
    /**
     * Only counts calls that return early; reset to 0 by onHiddenChanged so each reshow skips
     * three refreshes again.
     */
    private int rejectImgCount=0;//前3次接收不检测，可能匹配的是旧型号
    private ProgressBar progress1; //单片机温度 1
    private ProgressBar progress2; //单片机温度 2
    private ProgressBar progress3; //单片机温度 3
    private ProgressBar progress4; //单片机温度 4

    private TextView temper1;      //温度1
    private TextView temper2;      //温度2
    private TextView temper3;      //温度3
    private TextView temper4;      //温度4

    private TextView tv_soc;    //SOC
    private TextView tv_soh;    //SOH

    private Handler mHandler;

    private TextView mReadingHisTv; //正在读取历史数据
    private TextView mDisconnectTv; //是否断开连接

    /**
     * Both receivers are registered in initBroadcast and unregistered in onDestroy.
     */
    private DisconnectProductReceiver mReceiver;
    private ConnectPReceiver mConnectReceiver;
    /**
     * Captured in onCreateView; the timer's handler uses it to move the refresh onto the UI
     * thread.
     */
    public Activity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_product,container,false);

        mActivity = getActivity();

        // Order matters: widgets must be looked up before the first tick, which the timer fires 10
        // ms after scheduling, and before setIsReadingHis touches mReadingHisTv.
        initView();
        mainInfoShow();
        setIsReadingHis();
        initBroadcast();
        return view;
    }

    private void initView() {
        tv_BMSType = view.findViewById(R.id.battery_name);
        tv_batVendorCode = view.findViewById(R.id.custom_name);
        tv_totalV = view.findViewById(R.id.totalVol);
        tv_cycleCnt = view.findViewById(R.id.cycleNum);
        tv_outVDiffer = view.findViewById(R.id.volDiffer);
        tv_currentC = view.findViewById(R.id.current);
        tv_leastCap = view.findViewById(R.id.remainCap);
        mProImg = view.findViewById(R.id.product_img);
        tv_maxDischgChong = view.findViewById(R.id.max_dianliu_c);
        tv_packCodeBar = view.findViewById(R.id.pack);
        tv_hardwareVersion = view.findViewById(R.id.hardware_Version);
        tv_BMSProDate = view.findViewById(R.id.leave_date);
        tv_cellStrings = view.findViewById(R.id.together_num);
        tv_softwareVersion = view.findViewById(R.id.soft_version);

        tv_OVTime = view.findViewById(R.id.p_overlay_num); //过充报警
        tv_VDifferLTime = view.findViewById(R.id.p_overlay_l);//压差过低报警
        tv_chgOCTime = view.findViewById(R.id.p_in_electric);  //充电过流告警
        tv_UVTime = view.findViewById(R.id.p_owe_num);  //过放报警
        tv_VDifferHTime = view.findViewById(R.id.p_overlay_h);  //压差过高报警
        tv_dischgOCTime = view.findViewById(R.id.p_out_electric);    //放电过流告警
        tv_dischgHTTime = view.findViewById(R.id.p_out_high);   //电池出水口温度过高告警
        tv_chgHTTime = view.findViewById(R.id.p_in_high);  //电池入水口温度过高告警
        tv_chgLTTime = view.findViewById(R.id.p_in_low);  //电池入水口温度过低告警
        tv_dischgLTTime = view.findViewById(R.id.p_out_low);//电池出水口温度过低告警

        tv_minOutV = view.findViewById(R.id.p_vol_min);//最小单体电压
        tv_maxOutV = view.findViewById(R.id.p_vol_max); //最大单体电压
        tv_minOutVchannel = view.findViewById(R.id.p_outPass_min);  //最小单体电压通道
        tv_maxOutVchannel = view.findViewById(R.id.p_outPass_max); //最大单体电压通道

        progress1 = view.findViewById(R.id.temper_progress1);
        progress2 = view.findViewById(R.id.temper_progress2);
        progress3 = view.findViewById(R.id.temper_progress3);
        progress4 = view.findViewById(R.id.temper_progress4);
        // ProgressBar keeps its progress within 0..max, so a temperature above 90 fills the bar
        // and a negative one leaves it empty, while the text view still shows the real value.
        progress1.setMax(90);                        //最大可显示的温度为90
        progress2.setMax(90);
        progress3.setMax(90);
        progress4.setMax(90);

        temper1 = view.findViewById(R.id.temper1);
        temper2 = view.findViewById(R.id.temper2);
        temper3 = view.findViewById(R.id.temper3);
        temper4 = view.findViewById(R.id.temper4);

        tv_soc = view.findViewById(R.id.p_soc); //SOC
        tv_soh = view.findViewById(R.id.p_soh); //SOH

        mReadingHisTv = view.findViewById(R.id.tv_now_reading_his); //正在读取历史数据
        mDisconnectTv = view.findViewById(R.id.tv_disconnect); //是否断开连接

    }

    //注册蓝牙断开/连接广播
    private void initBroadcast(){

        // Registration goes through LocalBroadcastManager, so only broadcasts sent through the
        // same manager inside this app process reach these receivers.
        mReceiver = new DisconnectProductReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.bmsble.disBLE");
        mConnectReceiver = new ConnectPReceiver();
        IntentFilter filter1 = new IntentFilter();
        filter1.addAction("com.example.bmsble.connect");

        if(getContext()!=null){
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver,filter);
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mConnectReceiver,filter1);
        }

    }

    /**
     * The range 16384..20479 inclusive is 0x4000..0x4FFF; for example an address of 16384 shows
     * the label and 20480 hides it. Visibility is changed only when it differs, avoiding redundant
     * layout work on every 400 ms refresh.
     */
    private void setIsReadingHis() {
        //在"历史数据区"，就显示提示语。否则，就不显示！
        if (DataProcess.dataStartAddr >= 16384 && DataProcess.dataStartAddr <= 20479){
            if (mReadingHisTv.getVisibility() != View.VISIBLE){
                mReadingHisTv.setVisibility(View.VISIBLE);
            }
        }else{
            if (mReadingHisTv.getVisibility() == View.VISIBLE){
                mReadingHisTv.setVisibility(View.INVISIBLE);
            }
        }
    }


    public void mainInfoDataShow(){
        setIsReadingHis();
        //显示主信息界面数据
        tv_hardwareVersion.setText(DataProcess.IntArrayToASCIIString(DataProcess.mainInfoArray, 0, 5)); //硬件版本
        version = DataProcess.IntArrayToASCIIString(DataProcess.mainInfoArray, 5, 5); //软件版本
        tv_softwareVersion.setText(version);

        // The word is in tenths: a raw 523 shows "52.3", while a raw 1300 gives 130.0, which
        // exceeds 120 and is shown as an empty string.
        float totalV = DataProcess.mainInfoArray[14]/10f;
        String totalVolStr;
        if (totalV>120){
            totalVolStr = "";
        }else{
            totalVolStr = new DecimalFormat("0.0").format(totalV);
        }
        tv_totalV.setText(totalVolStr);

        // Minimum and maximum cell voltages are displayed as raw integers without scaling.
        tv_minOutV.setText("" + DataProcess.mainInfoArray[16]);
        tv_maxOutV.setText("" + DataProcess.mainInfoArray[17]);

        //单体电压通道
        tv_minOutVchannel.setText("" + ((DataProcess.mainInfoArray[18] & 0xff) + 1));
        // Word 18 packs two zero-based channel indexes, low byte for the minimum and high byte for
        // the maximum; 0x0A03 displays min 4 and max 11.
        tv_maxOutVchannel.setText("" + ((DataProcess.mainInfoArray[18] >> 8) + 1));

        // A difference above 1000 is blanked rather than shown.
        int d =DataProcess.mainInfoArray[19];
        String VDiffer;
        if(d<=1000){
            VDiffer = String.valueOf(d);
        }else{
            VDiffer = "";
        }
        tv_outVDiffer.setText(VDiffer);

        // Casting to short reads the 16-bit word as signed: 65526 becomes -10 and displays "-1.0".
        short cur = (short) DataProcess.mainInfoArray[25];
        tv_currentC.setText(new DecimalFormat("0.0").format(cur / 10f));
        // The value is divided by ten and then truncated through int and short, so a raw 1234
        // becomes 123.4, then 123, and displays "123.0".
        tv_maxDischgChong.setText(new DecimalFormat("0.0").format((short)(int)(DataProcess.mainInfoArray[28] / 10f)));

        // The word is in hundredths: a raw 4567 shows "45.67".
        tv_leastCap.setText("" + new DecimalFormat("0.00").format(DataProcess.mainInfoArray[35] / 100f));

        // Word 37 carries SOC in the low byte and SOH in the high byte, each shown as a plain
        // percentage.
        tv_soc.setText((DataProcess.mainInfoArray[37] & 0xff) + "%");
        tv_soh.setText((DataProcess.mainInfoArray[37] >> 8) + "%");

        tv_cycleCnt.setText(""+DataProcess.mainInfoArray[38]);
        tv_cellStrings.setText("" + (DataProcess.mainInfoArray[39] >> 8));


        //产品信息
        batVendorCode = DataProcess.IntArrayToASCIIString(DataProcess.productInfoArray, 20, 5); //电池供应商代码
        tv_batVendorCode.setText(batVendorCode);
        setProductImg();

        packNo =DataProcess.IntArrayToASCIIString(DataProcess.productInfoArray, 25, 8); //电池包条码
        tv_packCodeBar.setText(packNo);

        BMSType = DataProcess.IntArrayToASCIIString(DataProcess.productInfoArray, 38, 5);//BMS型号
        tv_BMSType.setText(BMSType);

        // Word 51 holds the year after 2000 in its low byte and the month in its high byte, and
        // word 52 holds the day in its low byte: 0x0318 and 15 give "2024/3/15".
        tv_BMSProDate.setText("20"+(DataProcess.productInfoArray[51]&0xff)+"/"+(DataProcess.productInfoArray[51]>>8)
                +"/"+(DataProcess.productInfoArray[52]&0xff));

        /**两个温度值共占一个16位数据，低8位和高8位各为一个温度值
         * */

        if(DataProcess.TempNum >=0 &&DataProcess.TempNum <= 4){//保证数据符合预期

                // Temperature words follow getJunhengNum()/2 words and BATStrings words in
                // volArray, and each word holds two readings, so up to four readings need
                // startTemp and the next word. For example getJunhengNum() 4 and BATStrings 16
                // give startTemp 18 and endTemp 19.
                int startTemp = (DataProcess.getJunhengNum()/2) + DataProcess.BATStrings;

                int endTemp = startTemp + 1;

                // A TempNum of 0 passes the range check but matches no case, so no gauge is
                // updated; for 3 only the low byte of endTemp is used and the fourth gauge keeps
                // its old value.
                switch (DataProcess.TempNum){

                    case 1:
                        if(startTemp<DataProcess.volArray.length){
                            // The byte cast makes each 8-bit reading signed: a word 0x1EF6 gives
                            // -10 from the low byte and 30 from the high byte.
                            short content = (byte) (DataProcess.volArray[startTemp] & 0xff);//低8位为第一个温度值
                            progress1.setProgress(content);
                            temper1.setText(String.valueOf(content));
                        }
                        break;
                    case 2:

                        if(startTemp<DataProcess.volArray.length){
                            short content1 = (byte) (DataProcess.volArray[startTemp] & 0xff);//低8位为第一个温度值

                            progress1.setProgress(content1);
                            temper1.setText(String.valueOf(content1));

                            short content2 = (byte) (DataProcess.volArray[startTemp] >> 8);//高8位为第二个温度值

                            progress2.setProgress(content2);
                            temper2.setText(String.valueOf(content2));
                        }
                        break;
                    case 3:
                        if(startTemp<DataProcess.volArray.length){
                            short content = (byte) (DataProcess.volArray[startTemp] & 0xff);//低8位为第一个温度值
                            progress1.setProgress(content);
                            temper1.setText(String.valueOf(content));

                            short content2 = (byte) (DataProcess.volArray[startTemp] >> 8);//高8位为第二个温度值
                            progress2.setProgress(content2);
                            temper2.setText(String.valueOf(content2));
                        }


                        // The length checks keep a short volArray from throwing; a missing word
                        // just leaves its gauges unchanged.
                        if(endTemp<DataProcess.volArray.length){
                            short content3 = (byte) (DataProcess.volArray[endTemp] & 0xff);//低8位为第三个温度值

                            progress3.setProgress(content3);
                            temper3.setText(String.valueOf(content3));
                        }

                        break;
                    case 4:
                        if(startTemp<DataProcess.volArray.length){
                            short content = (byte) (DataProcess.volArray[startTemp] & 0xff);//低8位为第一个温度值
                            progress1.setProgress(content);
                            temper1.setText(String.valueOf(content));

                            short content2 = (byte) (DataProcess.volArray[startTemp] >> 8);//高8位为第二个温度值
                            progress2.setProgress(content2);
                            temper2.setText(String.valueOf(content2));
                        }

                        if(endTemp<DataProcess.volArray.length){
                            short content3 = (byte) (DataProcess.volArray[endTemp] & 0xff);//低8位为第三个温度值
                            progress3.setProgress(content3);
                            temper3.setText(String.valueOf(content3));

                            short content4 = (byte) (DataProcess.volArray[endTemp] >> 8);//高8位为第四个温度值
                            progress4.setProgress(content4);
                            temper4.setText(String.valueOf(content4));
                        }

                        break;

                }
            }else {
                // The range check runs on every refresh, so an out-of-range TempNum shows this
                // toast about every 400 ms while the fragment is refreshing.
                ToastUtil.show(getContext(),getResources().getString(R.string.tempPErr));
            }


        //保护故障次数
        tv_OVTime.setText(String.valueOf(DataProcess.productInfoArray[57]));  //过充报警
        tv_UVTime.setText(String.valueOf(DataProcess.productInfoArray[58]));  //过放报警
        tv_VDifferHTime.setText(String.valueOf(DataProcess.productInfoArray[59]));  //压差过高报警
        tv_VDifferLTime.setText(String.valueOf(DataProcess.productInfoArray[60]));  //压差过低报警
        tv_chgOCTime.setText(String.valueOf(DataProcess.productInfoArray[61]));  //充电过流告警
        tv_dischgOCTime.setText(String.valueOf(DataProcess.productInfoArray[62]));  //放电过流告警
        tv_chgHTTime.setText(String.valueOf(DataProcess.productInfoArray[63]));  //电池入水口温度过高告警
        tv_chgLTTime.setText(String.valueOf(DataProcess.productInfoArray[64]));  //电池入水口温度过低告警
        tv_dischgHTTime.setText(String.valueOf(DataProcess.productInfoArray[65]));  //电池出水口温度过高告警
        tv_dischgLTTime.setText(String.valueOf(DataProcess.productInfoArray[66]));  //电池出水口温度过低告警

        // Rechecking BLEActivity.BLEConnectState on each refresh keeps the label correct even when
        // no connect or disconnect broadcast was received.
        setIsDisconnect();
    }

    /**
     * 产品详情界面显示 电池图片
     */
    public void setProductImg(){

        if(rejectImgCount<3){
            rejectImgCount++;
            return;
        }

        // An empty vendor code returns before the counter, so attempts are used only once a code
        // has been decoded.
        if(isSetImg||"".equals(batVendorCode)){
            return;
        }
        if(getContext()==null){
            return;
        }

        AssetManager am = getContext().getAssets();

        InputStream is=null;
        String imgSrc="";
        // Matching is case-insensitive and uses at most the first 8 characters: "gbmsz03ab12"
        // becomes "GBMSZ03A" and then, after the replacement below, "GBMS003A".
        String code = batVendorCode.toUpperCase();
        if(code.length()>8)
            code = code.substring(0,8);

        //将GBMSZ换成GBMS0以匹配图片名
        if(code.contains("GBMSZ02")||code.contains("GBMSZ03")||code.contains("GBMSZ04")){
            code = code.replace("GBMSZ","GBMS0");
        }

        try {
             //通过读取assets中img文件夹下存放的图片资源获得文件名
             String assetsDirectoryFile[] = am.list("img");
             //去掉扩展名后按"&"拆分文件名，任一部分包含在代码中即匹配，取第一个匹配的文件
             String fileName="";
             outer:
             for (int i = 0; i < assetsDirectoryFile.length; i++) {
                 // Each asset name is cut at its first "." and split on "&": "ABC&DEF.png" matches
                 // any code containing "ABC" or "DEF". The order returned by list decides which
                 // file wins when several match, and an empty part, as from a leading "&", matches
                 // every code.
                 String[] parts = assetsDirectoryFile[i].substring(0,assetsDirectoryFile[i].indexOf(".")).split("&");
                 for (int l=0;l<parts.length;l++){
                     if(code.contains(parts[l].toUpperCase())){
                         fileName=assetsDirectoryFile[i];
                         break outer;
                     }
                 }
             }

             Log.e("pp","setImgCount="+setImgCount);

             // With no matching file the image view keeps whatever it showed before.
             if(!"".equals(fileName)){
                     imgSrc = fileName;
                     is = am.open("img/" + imgSrc);
                     // The first decode reads only the dimensions to work out a sample size for
                     // the screen width and a 200 dp height; the stream is reopened because that
                     // pass has consumed it, and RGB_565 uses two bytes per pixel.
                     BitmapFactory.Options options = new BitmapFactory.Options();
                     options.inJustDecodeBounds = true;
                     BitmapFactory.decodeStream(is, null, options);
                     int imgSize =  calculateInSampleSize(options, DensityUtils.getScreenW(getContext()), DensityUtils.dip2px(getContext(),200));
                     is.close();//计算完图片大小关闭流

                     is = am.open("img/"+imgSrc);

                     BitmapFactory.Options options2 = new BitmapFactory.Options();
                     options2.inPreferredConfig = Bitmap.Config.RGB_565;
                     options2.inSampleSize = imgSize;
                     options2.inJustDecodeBounds = false;
                     Bitmap bitmap = BitmapFactory.decodeStream(is, null, options2);
                     is.close();//加载完后，立即关闭

                     //设置图片
                     mProImg.setImageBitmap(bitmap);
             }

            // The counter advances only when listing and decoding succeed; an IOException skips
            // it, so failed attempts do not use up the limit.
            if(setImgCount>=MaxCount){
                isSetImg=true;
            }
            setImgCount++;

        } catch (IOException e) {
            // Closes whichever stream was open when the exception was thrown.
            if(is!=null){
                try {
                    is.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            e.printStackTrace();
        }
    }

    /**
     * 计算图片采样率
     */
    private int calculateInSampleSize(BitmapFactory.Options options,
                                      int reqWidth, int reqHeight) {
        // Each ratio is rounded and the smaller one is used. A 2000x1000 image for a 1080x600
        // target gives round(1.85)=2 and round(1.67)=2, so 2; a 1200x650 image gives 1 and 1, so
        // no reduction.
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int heightRatio = Math.round((float) height / (float) reqHeight);
            int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = Math.min(heightRatio, widthRatio);
        }
        return inSampleSize;
    }


    public void mainInfoShow(){
        // Clearing first ensures only one timer and handler exist when this is called again from
        // onHiddenChanged.
        clearTimerHandler();

        mainInfoTimer = new Timer();
        // handleMessage is called directly from the timer thread, not through the message queue,
        // so the UI work has to be posted with runOnUiThread; the null check is repeated inside
        // the posted runnable because the handler may be cleared between posting and running.
        mainInfoHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // clearTimerHandler nulls this field, and this check, repeated on the UI thread,
                // stops a call already in progress from refreshing the screen after that.
                if(mainInfoHandler==null){
                    return;
                }

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                     public void run() {
                         if(msg.what==1&&mainInfoHandler!=null){

                             mainInfoDataShow();

                         }
                     }
                });

                super.handleMessage(msg);
            }
        };
        // Timer.schedule uses fixed-delay timing: the first tick after 10 ms, then one every 400
        // ms measured from the previous run, all on the timer's own background thread.
        mainInfoTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = Message.obtain();
                if (message == null) {
                    message = new Message();
                }
                message.what = 1;
                // Read once: clearTimerHandler may null the field while this tick runs.
                Handler handler = mainInfoHandler;
                if (handler != null) {
                    handler.handleMessage(message);
                }
            }
        },10, 400);


    }

    /**
     * Cancelling stops future ticks, and nulling the handler makes ticks and posted runnables
     * already in flight skip their refresh. removeMessages finds nothing from the timer, whose
     * messages never enter the queue.
     */
    private void clearTimerHandler(){
        if(mainInfoTimer!=null){
            mainInfoTimer.cancel();
            mainInfoTimer=null;
        }

        if(mainInfoHandler!=null){

            mainInfoHandler.removeMessages(1);
            mainInfoHandler.removeCallbacksAndMessages(null);

            mainInfoHandler=null;

        }


    }

    /**
     * 更新是否断开蓝牙连接
     */
    private void setIsDisconnect(){

        // The label is switched only between GONE and VISIBLE, matching the two states the
        // receivers set.
        if(BLEActivity.BLEConnectState){
            if(mDisconnectTv!=null&&mDisconnectTv.getVisibility()==View.VISIBLE){
                mDisconnectTv.setVisibility(View.GONE);
            }

        }else{
            if(mDisconnectTv!=null&&mDisconnectTv.getVisibility()==View.GONE){
                mDisconnectTv.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Showing the fragment restarts the timer and resets all three image counters, so the
        // image lookup runs again with three skipped refreshes and up to 21 searches.
        if(!hidden){
            mainInfoShow();
            if(!BLEActivity.BLEConnectState){
                Toast.makeText(getContext(),"蓝牙已断开，请重新连接",Toast.LENGTH_SHORT).show();
            }
                 isSetImg = false;
                 setImgCount = 0;
                 rejectImgCount = 0;
        }
        else{
            // Hiding only cancels the timer; the handler field stays set until the next
            // mainInfoShow replaces it through clearTimerHandler.
            cancelTimer();
        }
    }

    /**
     * Timer.cancel may be called more than once, so repeated calls do no harm; the field is left
     * non-null.
     */
    public void cancelTimer(){
         if(mainInfoTimer!=null){
             mainInfoTimer.cancel();
         }
    }

    /**
     * Returns null before the first refresh and after onDestroy.
     */
    public static String getSoftVersion(){
        return  version;
    }

    @Override
    public void onDestroy() {
        if(mHandler!=null){
            mHandler.removeMessages(1);
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        // Each receiver is unregistered only when the fragment still has a context.
        if(mReceiver!=null&&getContext()!=null){
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
        }

        if(mConnectReceiver!=null&&getContext()!=null){
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mConnectReceiver);
        }

        // Resetting these statics lets a new fragment instance start with no vendor code or
        // version instead of the previous battery's values.
        batVendorCode = "";
        version =null;
        isSetImg=false;

        clearTimerHandler();
        super.onDestroy();
    }

    /**
     * LocalBroadcastManager delivers on the main thread, so this receiver can change the view
     * directly; it shows the disconnect label.
     */
    public class DisconnectProductReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            mDisconnectTv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the disconnect label when the connect broadcast arrives; setIsDisconnect can change it
     * back on the next refresh if BLEActivity.BLEConnectState disagrees.
     */
    public class ConnectPReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            mDisconnectTv.setVisibility(View.GONE);
        }
    }




}
