/*
 * Lets a logged-in user create or edit an exchange listing with a title, description, price,
 * category, up to eight cropped photos and a pickup address, then uploads it in the background.
 * onCreate wires the eight photo slots and starts a location client, and the first usable fix
 * triggers a reverse geocode that fills city and cellname; the map picker can also overwrite them.
 * Photo paths collect in list in slot order. A click or long click first sets the slot index num,
 * which the album or camera, crop and delete flows then read. initPhoto redraws the slots from
 * list. When a product extra is passed, ImageAsync first downloads its pictures into list;
 * PublishAsync sends the fields and files and finishes with result code 110 on success.
 */
package com.drasavia.huanhan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.drasavia.huanhan.bean.Product;
import com.drasavia.huanhan.common.FileUtils;
import com.drasavia.huanhan.common.ImageUtils;
import com.drasavia.huanhan.common.StringUtils;
import com.drasavia.huanhan.common.UIHelper;
import com.drasavia.huanhan.widget.LoadingDialog;
import com.drasavia.huanhuan.R;
import com.drasavia.huanhuan.app.ApiClient;
import com.drasavia.huanhuan.app.AppContext;
import com.drasavia.huanhuan.app.AppException;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishActivity extends Activity implements
        View.OnLongClickListener, OnGetGeoCoderResultListener {

    /**
     * Directory shared by camera captures, crop outputs and downloaded product pictures; the path
     * is built once, when the class loads, from the external storage root.
     */
    private final static String FILE_SAVEPATH = Environment
            .getExternalStorageDirectory().getAbsolutePath()
            + "/HuanHuan/Portrait/";
    private EditText et_title;
    private EditText et_description;
    private EditText et_address;
    private EditText et_price;
    private EditText et_category;
    /**
     * Eight slot views: slot i shows list entry i, and the slot at index list.size() shows the
     * add-photo image.
     */
    private ImageView[] photo;
    /**
     * Index of the slot last clicked or long-clicked; getUploadTempFile, delPhoto and the
     * cancelled-crop branch all read it, so it must be set before the chooser or the delete dialog
     * opens.
     */
    private int num = 0;
    /**
     * Absolute paths of the chosen photos in slot order; its size is sent as picnum and checked to
     * be non-zero before publishing.
     */
    private ArrayList<String> list;
    /**
     * Crop output width and height in pixels; the crop also uses a 1:1 aspect ratio.
     */
    private static final int CROP = 512;
    /**
     * Camera output file, kept because the capture result (request 1) is cropped from this field
     * rather than from the returned intent.
     */
    private Uri origUri;
    private Uri cropUri;
    /**
     * Null means a new listing; otherwise the page shows the edit title, downloads the product's
     * pictures and sends product_id on publish.
     */
    private Product product = null;
    private TextView tv_title;
    private LinearLayout ll_publish;
    private AppContext ac;
    /**
     * Both city and cellname must be non-empty to publish; they come from the reverse geocode or
     * from the map picker result.
     */
    private String city = "";
    private String cellname = "";
    /**
     * First fix with non-zero latitude and longitude; publishing is refused while this is null.
     */
    private BDLocation mylocation = null;
    private String price;

    public MyLocationListenner myListener = new MyLocationListenner();
    LocationClient mLocClient;

    GeoCoder mSearch = null;
    ReverseGeoCodeResult.AddressComponent address = null;
    /**
     * Set on every pause, so onResume can tell the first resume apart from a return from the login
     * screen while still logged out.
     */
    private boolean flag = false;
    /**
     * Default category label; replaced by the category field text on publish and by the category
     * picker result.
     */
    private String category = "全部";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish);
        ll_publish = (LinearLayout) findViewById(R.id.publish);
        ac = (AppContext) getApplication();
        // The form stays hidden until login; onResume shows it once the user comes back logged in.
        if (ac.isLogin()) {
            ll_publish.setVisibility(View.VISIBLE);
        } else {
            UIHelper.showLogin(this);
        }
        // initView must run first because initData writes into the views it looks up.
        initView();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ac.isLogin()) {
            ll_publish.setVisibility(View.VISIBLE);
        } else if (flag) {
            finish();
            mLocClient.stop();
        }
    }

    @Override
    protected void onDestroy() {
        // Covers leaving with a login before a fix arrives.
        mLocClient.stop();
        mSearch.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        flag = true;
    }

    private void initData() {
        // Requests GPS-enabled fixes in bd09ll coordinates every 1000 ms; the listener stops the
        // client after the first usable fix, so the interval only matters until then.
        mLocClient = new LocationClient(this);
        mLocClient.registerLocationListener(myListener); // 定位SDK的监听
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        option.setCoorType("bd09ll"); // 设置坐标类型
        option.setScanSpan(1000);
        mLocClient.setLocOption(option);
        mLocClient.start(); // 定位SDK

        // 初始化搜索模块，注册事件监听
        mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(this);

        list = new ArrayList<String>();
        // In edit mode the extra prefills the fields, and an empty category is shown as the
        // default label.
        product = (Product) getIntent().getSerializableExtra("product");
        if (product == null) {
            tv_title.setText("发布交换信息");
        } else {
            tv_title.setText("修改交换信息");
            et_title.setText(product.getTitle());
            et_description.setText(product.getDisc());
            et_price.setText(product.price);
            if ("".equals(product.category)) {
                et_category.setText("全部");
            } else {
                et_category.setText(product.category);
            }
            // Downloads the product's pictures into local files so that list holds paths of the
            // same kind as newly picked photos.
            new ImageAsync().execute();
        }
    }

    private void initView() {
        // photo[i] must match the img i ids, because click and long click map img i to num = i.
        photo = new ImageView[8];
        photo[0] = (ImageView) findViewById(R.id.img0);
        photo[1] = (ImageView) findViewById(R.id.img1);
        photo[2] = (ImageView) findViewById(R.id.img2);
        photo[3] = (ImageView) findViewById(R.id.img3);
        photo[4] = (ImageView) findViewById(R.id.img4);
        photo[5] = (ImageView) findViewById(R.id.img5);
        photo[6] = (ImageView) findViewById(R.id.img6);
        photo[7] = (ImageView) findViewById(R.id.img7);
        for (int i = 0; i < photo.length; i++) {
            photo[i].setOnLongClickListener(this);
        }
        et_title = (EditText) findViewById(R.id.et_title);
        et_description = (EditText) findViewById(R.id.et_description);
        et_address = (EditText) findViewById(R.id.et_exchange);
        tv_title = (TextView) findViewById(R.id.text);
        et_price = (EditText) findViewById(R.id.et_price);
        et_category = (EditText) findViewById(R.id.et_category);
    }

    /**
     * 选择Image
     */
    public void imageChooseItem() {
        // Item 0 is the album and item 1 the camera; both paths end in a crop whose output fills
        // slot num.
        CharSequence[] items = {getString(R.string.img_from_album),
                getString(R.string.img_from_camera)};
        // 选择本地照片或拍照
        AlertDialog imageDialog = new AlertDialog.Builder(this).setTitle("上传图片")
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0) {
                            startImagePick();
                        } else if (item == 1) {
                            startActionCamera();
                        }
                    }
                }).create();
        imageDialog.show();
    }

    /**
     * 选择图片裁剪
     */
    private void startImagePick() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // Request 2; onActivityResult passes the picked URI on to the crop step.
        startActivityForResult(Intent.createChooser(intent, "选择图片"), 2);
    }

    /**
     * 相机拍照
     */
    private void startActionCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // getCameraTempFile also stores this file in origUri, which the crop step reads after the
        // capture returns.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getCameraTempFile());
        startActivityForResult(intent, 1);
    }

    /**
     * 拍照后裁剪
     *
     * @param data    原始图片
     */
    private void startActionCrop(Uri data) {
        // Request 0. The output goes to a path that getUploadTempFile has already placed in list
        // at slot num, so a successful crop only needs initPhoto to redraw.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(data, "image/*");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getUploadTempFile(data));
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);// 裁剪框比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", CROP);// 输出图片大小
        intent.putExtra("outputY", CROP);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        startActivityForResult(intent, 0);
    }

    /**
     * Reserves the crop output path and records it in list before the crop runs. The extension is
     * taken from the source image and defaults to jpg; a source ending in .png gives
     * huanhuan_crop_<yyyyMMddHHmmss>.png.
     */
    private Uri getUploadTempFile(Uri uri) {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File savedir = new File(FILE_SAVEPATH);
            if (!savedir.exists()) {
                savedir.mkdirs();
            }
        } else {
            UIHelper.ToastMessage(PublishActivity.this, "无法保存上传的头像，请检查SD卡是否挂载");
            return null;
        }

        // 裁剪后保存到文件中
        String imgName = new SimpleDateFormat("yyyyMMddHHmmss")
                .format(new Date());
        String thePath = ImageUtils.getAbsolutePathFromNoStandardUri(uri);

        // 如果是标准Uri
        if (StringUtils.isEmpty(thePath)) {
            thePath = ImageUtils.getAbsoluteImagePath(this, uri);
        }
        String ext = FileUtils.getFileFormat(thePath);
        ext = StringUtils.isEmpty(ext) ? "jpg" : ext;
        // 照片命名
        String cropFileName = "huanhuan_crop_" + imgName + "." + ext;
        // 裁剪头像的绝对路径
        String tempdir = FILE_SAVEPATH + cropFileName;
        // Replaces the entry when the slot already holds a photo, otherwise appends. With two
        // paths in list, num 1 overwrites entry 1 and num 2 adds entry 2.
        int size = list.size();
        if (size > num) {
            list.set(num, tempdir);
        } else {
            list.add(tempdir);
        }
        this.cropUri = Uri.fromFile(new File(tempdir));
        return this.cropUri;
    }

    /**
     * 拍照保存的绝对路径
     */
    private Uri getCameraTempFile() {
        // Unlike the crop path, the capture file is not added to list; only the later crop output
        // becomes a photo entry.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File savedir = new File(FILE_SAVEPATH);
            if (!savedir.exists()) {
                savedir.mkdirs();
            }
        } else {
            UIHelper.ToastMessage(PublishActivity.this, "无法保存上传的头像，请检查SD卡是否挂载");
            return null;
        }
        String imgName = new SimpleDateFormat("yyyyMMddHHmmss")
                .format(new Date());
        String cropFileName = "huanhuan_camera_" + imgName + ".jpg";
        String tempdir = FILE_SAVEPATH + cropFileName;
        this.cropUri = Uri.fromFile(new File(tempdir));
        origUri = this.cropUri;
        return this.cropUri;
    }

    /**
     * 初始化照片
     */
    private void initPhoto() {
        // Each existing file gets a 200x200 thumbnail in its slot, and a missing or empty path
        // shows a toast. Slot size then becomes the add button and later slots are hidden. With
        // three paths, slots 0 to 2 show thumbnails, slot 3 the add image and slots 4 to 7 are
        // invisible; with eight paths no add slot is shown.
        int size = list.size();
        for (int i = 0; i < list.size(); i++) {
            String imgPath = list.get(i);
            File upload = new File(list.get(i));
            if (!StringUtils.isEmpty(imgPath) && upload.exists()) {
                Bitmap bitmap = ImageUtils.loadImgThumbnail(imgPath, 200, 200);
                photo[i].setVisibility(View.VISIBLE);
                photo[i].setImageBitmap(bitmap);
            } else {
                UIHelper.ToastMessage(PublishActivity.this, "照片获取失败", Toast.LENGTH_SHORT);
            }
        }
        if (size < 8) {
            photo[size].setVisibility(View.VISIBLE);
            photo[size].setImageDrawable(this.getResources().getDrawable(
                    R.drawable.addphoto));
            for (int i = size + 1; i < 8; i++) {
                photo[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Dispatches by view id. Return closes the page, and publish validates the form and then
     * uploads. Each img slot records its index in num before the chooser opens. The category and
     * map buttons open pickers whose results arrive in onActivityResult.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.returnbtn:
                finish();
                break;
            case R.id.btn_publish:
                // 发布 到后台
                String title = et_title.getText().toString();
                String description = et_description.getText().toString();
                price = et_price.getText().toString();
                category = et_category.getText().toString();
                // Checks run in order and stop at the first failure: title, description, at least
                // one photo, address, location fix, then price.
                if (TextUtils.isEmpty(title)) {
                    UIHelper.ToastMessage(PublishActivity.this, "请输入标题");
                    return;
                }
                if (TextUtils.isEmpty(description)) {
                    UIHelper.ToastMessage(PublishActivity.this, "请输入描述");
                    return;
                }
                if (list.size() == 0) {
                    UIHelper.ToastMessage(PublishActivity.this, "至少需要上传一张图片");
                    return;
                }
                if (TextUtils.isEmpty(city) || TextUtils.isEmpty(cellname)) {
                    UIHelper.ToastMessage(PublishActivity.this, "需要交货地址");
                    return;
                }
                // A zero latitude or longitude counts as no fix, the same rule the location
                // listener applies.
                if (mylocation == null || mylocation.getLatitude() == 0.0
                        || mylocation.getLongitude() == 0.0) {
                    UIHelper.ToastMessage(PublishActivity.this,
                            "无法获取到当前位置,请开启获取位置权限");
                    return;
                }
                if ("".equals(price)) {
                    UIHelper.ToastMessage(PublishActivity.this, "请填写估价");
                    return;
                }
                new PublishAsync().execute();
                break;
            case R.id.img0:
                num = 0;
                imageChooseItem();
                break;
            case R.id.img1:
                num = 1;
                imageChooseItem();
                break;
            case R.id.img2:
                num = 2;
                imageChooseItem();
                break;
            case R.id.img3:
                num = 3;
                imageChooseItem();
                break;
            case R.id.img4:
                num = 4;
                imageChooseItem();
                break;
            case R.id.img5:
                num = 5;
                imageChooseItem();
                break;
            case R.id.img6:
                num = 6;
                imageChooseItem();
                break;
            case R.id.img7:
                num = 7;
                imageChooseItem();
                break;
            case R.id.tv_choice:
                Intent intent = new Intent(this, CategoryActivity.class);
                intent.putExtra("category", category);
                // Request 0x71; the picker receives the current category and returns the chosen
                // one.
                startActivityForResult(intent, 0x71);
                break;
            case R.id.iv_map:
                Intent mp = new Intent(this, MapActivity.class);
                mp.putExtra("classType", "publishaddress");
                // Request 106; the map returns city and cellname, which replace the geocoded
                // address.
                startActivityForResult(mp, 106);
                break;
            default:
                break;
        }
    }

    /**
     * On confirm, removes entry num if present, so later photos shift down one slot, then redraws.
     * With three photos, deleting slot 0 moves the old entries 1 and 2 into slots 0 and 1 and
     * makes slot 2 the add button.
     */
    private void delPhoto() {
        new AlertDialog.Builder(this)
                .setTitle("删除图片")
                .setMessage("是否删除图片")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int size = list.size();
                        if (size > num) {
                            list.remove(num);
                        }
                        initPhoto();
                    }
                }).show();
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.img0:
                num = 0;
                delPhoto();
                break;
            case R.id.img1:
                num = 1;
                delPhoto();
                break;
            case R.id.img2:
                num = 2;
                delPhoto();
                break;
            case R.id.img3:
                num = 3;
                delPhoto();
                break;
            case R.id.img4:
                num = 4;
                delPhoto();
                break;
            case R.id.img5:
                num = 5;
                delPhoto();
                break;
            case R.id.img6:
                num = 6;
                delPhoto();
                break;
            case R.id.img7:
                num = 7;
                delPhoto();
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Local result only; the field of the same name is not touched here.
        boolean flag = false;
        // On touch-down, hides the keyboard when focus is in an EditText and the touch falls
        // outside it, then dispatches normally. Other actions go to the window first and fall back
        // to onTouchEvent.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            flag = super.dispatchTouchEvent(ev);    // 必不可少，否则所有的组件都不会有TouchEvent了
        } else {
            flag = getWindow().superDispatchTouchEvent(ev) || onTouchEvent(ev);
        }
        return flag;
    }


    /**
     * Compares the touch point with the focused field's bounds from getLocationInWindow, using
     * strict inequalities so a touch on the edge counts as outside. For a field at left 40 and
     * width 200, x 100 is inside and x 240 is outside.
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            v.getLocationInWindow(leftTop);
            int left = leftTop[0],
                    top = leftTop[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击EditText的事件，忽略它。
                return false;
            } else {
                return true;
            }
        }
        // 如果焦点不是EditText则忽略
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Other results are ignored, except a crop that left no file.
            switch (requestCode) {
                // 如果是直接从相册获取
                case 2:
                    // Album result: the returned URI is cropped into slot num.
                    startActionCrop(data.getData());
                    break;
                // 如果是调用相机拍照时
                case 1:
                    // Camera result: the file this activity chose for the capture is cropped into
                    // slot num.
                    startActionCrop(origUri);
                    break;
                // 取得裁剪后的图片
                case 0:
                    // The crop has already written to the path stored at num, so only a redraw is
                    // needed.
                    initPhoto();
                    break;
                case 106:// 地址选择
                    city = data.getStringExtra("city");
                    cellname = data.getStringExtra("cellname");
                    et_address.setText(city + cellname);
                    break;
                case 0x71:
                    category = data.getStringExtra("category");
                    et_category.setText(category);
                    break;
                default:
                    break;
            }
        } else if (requestCode == 0 && num < list.size() && !new File(list.get(num)).exists()) {
            // A cancelled crop writes no file, so its path is dropped.
            list.remove(num);
            initPhoto();
        }
    }

    // 实现百度定位
    public class MyLocationListenner implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location == null || location.getLatitude() == 0.0
                    || location.getLongitude() == 0.0) {
                return;
            }
            LatLng ptCenter = new LatLng(location.getLatitude(),
                    location.getLongitude());
            // 反Geo搜索
            mSearch.reverseGeoCode(new ReverseGeoCodeOption()
                    .location(ptCenter));
            mylocation = location;
            mLocClient.stop();
        }

        @Override
        public void onReceivePoi(BDLocation poiLocation) {
        }
    }

    // 异步发布图片信息
    private class PublishAsync extends AsyncTask<String, Void, Integer> {
        /**
         * Created together with the task, shown before the upload and dismissed after it.
         */
        private LoadingDialog dialog = new LoadingDialog(PublishActivity.this,
                "发布中");

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Builds the form from the current field text plus price and category captured at
            // click time and the stored fix. click already required city and cellname; this check
            // still keeps empty values out of the form.
            Map<String, Object> mpar = new HashMap<String, Object>();
            mpar.put("title", et_title.getText().toString());
            mpar.put("disc", et_description.getText().toString());
            mpar.put("picnum", list.size());
            mpar.put("price", price);
            mpar.put("class", category);
            mpar.put("lon", mylocation.getLongitude());
            mpar.put("lat", mylocation.getLatitude());
            if (!TextUtils.isEmpty(city) && !TextUtils.isEmpty(cellname)) {
                mpar.put("city", city);
                mpar.put("cellname", cellname);
            }
            // 图片信息
            Map<String, File> mFile = new HashMap<String, File>();
            // Files are keyed photo0 to photoN-1 in slot order, matching picnum.
            for (int i = 0; i < list.size(); i++) {
                mFile.put("photo" + i, new File(list.get(i)));
            }

            // Result codes: 1 when the reply's result field is 1, 0 for any other value, and -1
            // when the request or JSON parsing throws.
            Integer i = 0;
            try {
                String result = null;
                if (product == null) {
                    result = ApiClient.publish(mpar, mFile);
                } else {
                    // Editing sends the same fields plus product_id to the edit endpoint.
                    mpar.put("product_id", product.getId());
                    result = ApiClient.editpublish(mpar, mFile);
                }
                JSONObject jo = new JSONObject(result);
                int result1 = jo.getInt("result");
                if (1 == result1) {
                    i = 1;
                } else {
                    i = 0;
                }
            } catch (AppException e) {
                e.printStackTrace();
                i = -1;
            } catch (JSONException e) {
                e.printStackTrace();
                i = -1;
            }
            return i;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            dialog.dismiss();
            if (1 == result) {
                if (product == null) {
                    UIHelper.TipMessage(PublishActivity.this,
                            R.drawable.tips_smile, "物品上传成功");
                } else {
                    UIHelper.TipMessage(PublishActivity.this,
                            R.drawable.tips_smile, "物品修改成功");
                }
                // Result code 110 tells the calling screen that the listing was created or
                // changed.
                PublishActivity.this.setResult(110);
                PublishActivity.this.finish();
            } else if (result == 0) {
                UIHelper.TipMessage(PublishActivity.this,
                        R.drawable.tips_error, "物品上传失败");
            } else {
                UIHelper.TipMessage(PublishActivity.this,
                        R.drawable.tips_error, "物品上传失败");
            }
        }
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult arg0) {
    }

    // 实现反Geo查询
    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        // 拿到反向地理查询的结果
        if (result == null
                || result.error != SearchResult.ERRORNO.NO_ERROR) {
            return;
        }
        // If the reply arrives after a map pick, it overwrites that address. cellname is street
        // plus number without a separator, so street Y Rd and number 12 give Y Rd12, shown after
        // the city.
        address = result.getAddressDetail();
        city = address.city;
        cellname = address.street + address.streetNumber;
        et_address.setText(address.city + address.street
                + address.streetNumber);
    }

    /**
     * Downloads each product picture into FILE_SAVEPATH and appends its path to list in order. It
     * returns 1 when all are saved, 0 when storage is not mounted, and -1 when the first download
     * or save error stops the loop, keeping the exception in e.
     */
    private class ImageAsync extends AsyncTask<Void, Void, Integer> {

        private LoadingDialog dialog = new LoadingDialog(PublishActivity.this);
        private AppException e;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Integer i = 1;
            // product is non-null here because the task is started only in edit mode.
            int size = product.getPic().size();
            // 查看SDCard情况
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                File savedir = new File(FILE_SAVEPATH);
                if (!savedir.exists()) {
                    savedir.mkdirs();
                }
            } else {
                return 0;
            }
            // 从网络获取图片
            for (int j = 0; j < size; j++) {
                try {
                    Bitmap bitmap = ApiClient
                            .getNetBitmap("http://www.server.example/app/localuser/huanhuan/"
                                    + product.getPic().get(j));
                    String imgName = new SimpleDateFormat("yyyyMMddHHmmss")
                            .format(new Date());
                    // The index j keeps names distinct when several pictures are saved within the
                    // same second.
                    String cropFileName = "huanhuan_camera_" + imgName + "_" + j + ".jpg";
                    String tempdir = FILE_SAVEPATH + cropFileName;
                    ImageUtils.saveImageToSD(PublishActivity.this, tempdir,
                            bitmap, 100);
                    // list is appended from the background thread; initPhoto reads it only after
                    // onPostExecute runs on the UI thread.
                    list.add(tempdir);
                    i = 1;
                } catch (AppException e1) {
                    e1.printStackTrace();
                    i = -1;
                    e = e1;
                    break;
                } catch (IOException e2) {
                    e2.printStackTrace();
                    e = AppException.io(e2);
                    i = -1;
                    break;
                }
            }
            return i;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            dialog.dismiss();
            if (1 == result) {
                initPhoto();
            } else if (result == 0) {
                UIHelper.ToastMessage(PublishActivity.this, "无法修改发布信息，请检查SD卡是否挂载");
            } else if (-1 == result) {
                // Both catch branches set e before returning -1, so it is non-null here.
                e.makeToast(PublishActivity.this);
            }
        }

    }

}
