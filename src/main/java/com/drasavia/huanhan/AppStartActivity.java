/*
 * Startup screen that tries to log in again silently with the phone and password saved from the
 * last session. If both values are present, LoginAsync runs the login; if either is missing, the
 * main screen opens at once. LoginAsync shows a loading dialog and calls the login API off the
 * main thread. On success it saves the parsed user and also logs into the talk service. Whatever
 * the outcome, onPostExecute opens the main screen and finishes this activity, so the user is
 * never kept here.
 */
package com.drasavia.huanhan;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.drasavia.huanhan.bean.User;
import com.drasavia.huanhan.common.TalkCommon;
import com.drasavia.huanhan.common.UIHelper;
import com.drasavia.huanhan.widget.LoadingDialog;
import com.drasavia.huanhuan.R;
import com.drasavia.huanhuan.app.ApiClient;
import com.drasavia.huanhuan.app.AppContext;
import com.drasavia.huanhuan.app.AppException;

import org.json.JSONException;
import org.json.JSONObject;

public class AppStartActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = View.inflate(this, R.layout.activity_startapp, null);
		setContentView(view);
		AppContext ac = (AppContext) getApplication();
		User user = ac.getLoginInfo();
		String phone = user.getPhone();
		String password = user.getPassword();
		//取上次登录的记录
		if(!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(password)){
			// The phone and password become params[0] and params[1] in doInBackground, in that
			// order.
			new LoginAsync().execute(phone,password);//异步登陆
		}else {
			//没帐号直接跳转主页
			UIHelper.showMain(this);
			finish();
		}

		
	}
	

	/**
	 * Result codes: 1 is a successful login, 0 means the server refused and message holds its
	 * reason, and -1 means an exception was caught and error holds it.
	 */
	private class LoginAsync extends AsyncTask<String, Void, Integer>{
		private AppException error;
		private String message = "";
		private LoadingDialog dialog;
		public LoginAsync(){
			dialog = new LoadingDialog(AppStartActivity.this, "登录中");
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.show();
		}
		@Override
		protected Integer doInBackground(String... params) {
			int result = 0;
			try{
				String response = ApiClient.login(params[0], params[1]);
				JSONObject json = new JSONObject(response);
				if (1 == json.getInt("result")) {
					// User.parse is given the typed password from params[1] along with the
					// response.
					User user = User.parse(response, params[1]);
					AppContext ac = (AppContext) getApplication();
					ac.saveLoginInfo(user);
					//talk登录
					TalkCommon.talkLogin(user.getUsername(), params[1], AppStartActivity.this);
					result = 1;
				}else {
					// When the server sends no message or a null one, message stays "", so the
					// result-0 tip shows empty text.
					if(!json.isNull("message")){
						message = json.getString("message");
					}
				}
			}catch (AppException e) {
				result = -1;
				e.printStackTrace();
				error = e;
			} catch (JSONException e) {
				result = -1;
				e.printStackTrace();
				error = AppException.json(e);
			}
			return result;
		}
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			dialog.dismiss();
			if(1 == result){
				UIHelper.showMain(AppStartActivity.this);
				finish();
			}else if(result == 0){
				UIHelper.TipMessage(AppStartActivity.this, R.drawable.tips_warning, message);
			}else {
				// error is set in both catch blocks, so it is non-null whenever result is -1.
				error.makeToast(AppStartActivity.this);
			}
			// 登录失败时也进入主页
			if(1 != result){
				UIHelper.showMain(AppStartActivity.this);
				finish();
			}
		}
	}
}
