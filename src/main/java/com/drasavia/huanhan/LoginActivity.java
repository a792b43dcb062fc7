/*
 * Collects a phone number and password and refuses to send anything while either one is empty.
 * LoginAsync shows a loading dialog, calls the login API off the main thread and turns the reply
 * into 1, 0 or -1. On 1 the parsed user is saved in the application context and logged into the
 * chat service, and then the screen closes. On 0 the server's message is shown, and on -1 the
 * captured exception shows its own toast.
 */
package com.drasavia.huanhan;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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

/**
 * 登录：手机号和密码，成功后保存登录信息、登录聊天并关闭。
 */
public class LoginActivity extends Activity {
	private EditText et_phone;
	private EditText et_password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		((TextView) findViewById(R.id.text)).setText("登录");
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_password = (EditText) findViewById(R.id.et_password);
	}

	/**
	 * Handles the layout's buttons. Back only finishes, and login checks both fields before any
	 * request starts.
	 */
	public void click(View v) {
		switch (v.getId()) {
		case R.id.returnbtn:
			finish();
			break;
		case R.id.btn_login:
			String phone = et_phone.getText().toString();
			String password = et_password.getText().toString();
			if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(password)) {
				UIHelper.TipMessage(this, R.drawable.tips_warning, "请输入手机号和密码");
				break;
			}
			new LoginAsync().execute(phone, password);
			break;
		default:
			break;
		}
	}

	private class LoginAsync extends AsyncTask<String, Void, Integer> {
		private AppException error;
		private String message = "";
		private LoadingDialog dialog = new LoadingDialog(LoginActivity.this, "登录中");

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			try {
				String response = ApiClient.login(params[0], params[1]);
				JSONObject json = new JSONObject(response);
				// Only result == 1 counts as success, and any other number is a refusal whose
				// message is shown. User.parse keeps params[1], the typed password, because the
				// chat login below needs it.
				if (1 == json.getInt("result")) {
					User user = User.parse(response, params[1]);
					((AppContext) getApplication()).saveLoginInfo(user);
					// Runs on the background thread, before onPostExecute closes the screen.
					TalkCommon.talkLogin(user.getUsername(), params[1], LoginActivity.this);
					return 1;
				}
				message = json.optString("message");
				return 0;
			} catch (AppException e) {
				error = e;
			} catch (JSONException e) {
				error = AppException.json(e);
			}
			// Reached only after one of the catch blocks has set error, so the -1 branch in
			// onPostExecute can use it.
			return -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Dismissed before any branch, so the dialog is gone whatever the outcome.
			dialog.dismiss();
			if (1 == result) {
				UIHelper.TipMessage(LoginActivity.this, R.drawable.tips_smile, "登录成功");
				finish();
			} else if (0 == result) {
				UIHelper.TipMessage(LoginActivity.this, R.drawable.tips_warning, message);
			} else {
				error.makeToast(LoginActivity.this);
			}
		}
	}
}
