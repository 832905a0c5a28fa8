/*
 * Login screen that takes a phone number and password, checks them locally, sends them to the
 * server through NetWorkUtil.login, and on success opens either MainActivity or BindActivity.
 * onCreate binds the views, wires the listeners, then resets the shared CacheValue session fields
 * and finishes any cached main screen, so each time this screen is created the in-memory session
 * state is dropped. Phones of successful logins are kept as a User list in shared preferences
 * under "accountS". When that list is non-empty, a dropdown popup backed by AccountAdapter offers
 * those phones whenever the phone field is empty and gets focus, a click or a clear. Deleting an
 * entry in the popup rewrites the stored list at once.
 */
package com.cybelio.tqccloud.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cybelio.tqccloud.R;
import com.cybelio.tqccloud.bean.User;
import com.cybelio.tqccloud.ui.fragment.FragmentFactory;
import com.cybelio.tqccloud.ui.view.LoadingDialog;
import com.cybelio.tqccloud.utils.CacheValue;
import com.cybelio.tqccloud.utils.CommonUtils;
import com.cybelio.tqccloud.utils.CV;
import com.cybelio.tqccloud.utils.Logger;
import com.cybelio.tqccloud.utils.NetWorkUtil;
import com.cybelio.tqccloud.utils.ToastUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One onClick dispatches by view id for the login button, the register and forget-password links,
 * the service text and the clear-phone box.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private Button loginButton;
    private TextView registerText;
    private EditText usernameInput;
    private EditText passwordInput;
    private TextInputLayout usernameLayout;
    private TextInputLayout passwordLayout;
    private CheckBox showPasswordCheckBox;
    private TextView forgetPasswordText;
    private TextView serviceText;

    /**
     * Filled by validateAndLogin and read by login() and its success callback, so login() relies
     * on validateAndLogin having run first.
     */
    private String phone, password;
    /**
     * Shown only while the phone field holds text; a click empties the field.
     */
    private CheckBox clearPhoneCheckBox;
    /**
     * Loaded once in bindViews; if it is null or empty, accountPopup and accountAdapter stay null,
     * so every popup call below repeats the same non-empty check.
     */
    private List<User> accountList;
    private PopupWindow accountPopup;
    private AccountAdapter accountAdapter;

    /**
     * Finishing the MainActivity stored in CacheValue and emptying the fragment cache makes a
     * later main screen build fresh fragments. Resetting needToRefresh to false means a successful
     * login routes to BindActivity unless that flag is set again before the response arrives.
     */
    private void clearCachedValues() {
        // 让主页finish掉
        if (CacheValue.mainActivity != null) CacheValue.mainActivity.finish();
        // 清空缓存
        if (FragmentFactory.fragmentCache != null) FragmentFactory.fragmentCache.clear();
        CacheValue.token = "";
        CacheValue.phone = "";
        CacheValue.justBindedDevice = false;
        CacheValue.tQCNum = "0";
        CacheValue.hasBindPack = false;
        CacheValue.needToRefresh = false;
    }

    private void bindViews() {
        loginButton = findViewById(R.id.btn_login);
        registerText = findViewById(R.id.login_registAccount);
        usernameInput = findViewById(R.id.et_username);
        passwordInput = findViewById(R.id.et_password);
        usernameLayout = findViewById(R.id.usernameWrapper);
        passwordLayout = findViewById(R.id.passwordWrapper);
        showPasswordCheckBox = findViewById(R.id.cb_password);
        forgetPasswordText = findViewById(R.id.login_forgetpw);
        serviceText = findViewById(R.id.tqc_service_define);
        clearPhoneCheckBox = findViewById(R.id.cb_phone);
        // The last phone saved under "account"/"telephone" prefills the field. Focus then moves to
        // the password and the keyboard is forced open.
        String phoneNumber = CommonUtils.getValueFromSP(LoginActivity.this, "account", "telephone");
        if (!TextUtils.isEmpty(phoneNumber)) {
            usernameInput.setText(phoneNumber);
            passwordInput.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        // The popup, its list and its adapter are built only when at least one stored account
        // exists.
        accountList = CommonUtils.getDataListFromSP(this, "accountS", "accountS");
        if (accountList != null && accountList.size() > 0) {
            View contentView = getLayoutInflater().inflate(R.layout.popupwindow_account, null);
            ListView lv_account_list = contentView.findViewById(R.id.lv_account_name);
            accountAdapter = new AccountAdapter();
            lv_account_list.setAdapter(accountAdapter);
            lv_account_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Setting the text also fires afterTextChanged with non-empty text, which
                    // makes the clear box visible. The cursor is moved to the end before the popup
                    // closes.
                    usernameInput.setText(accountList.get(position).getPhone());
                    usernameInput.setSelection(usernameInput.getText().toString().length());
                    accountPopup.dismiss();
                }
            });
            // A background drawable (transparent colour 0) is set together with outside-touchable
            // so that a tap outside the popup can dismiss it.
            accountPopup = new PopupWindow();
            accountPopup.setContentView(contentView);
            accountPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            accountPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            accountPopup.setBackgroundDrawable(new ColorDrawable(0));
            accountPopup.setOutsideTouchable(true);
        }
    }

    private void setListeners() {
        loginButton.setOnClickListener(this);
        registerText.setOnClickListener(this);
        forgetPasswordText.setOnClickListener(this);
        serviceText.setOnClickListener(this);
        // The initial visibility has to be set here because the TextWatcher below fires only on
        // later edits, and bindViews may already have prefilled the field.
        if (TextUtils.isEmpty(usernameInput.getText().toString().trim())) {
            clearPhoneCheckBox.setVisibility(View.GONE);
        } else {
            clearPhoneCheckBox.setVisibility(View.VISIBLE);
        }
        // All three callbacks toggle the clear box. afterTextChanged runs last and sees the final
        // text, so its result is the visibility that remains.
        usernameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (TextUtils.isEmpty(s)) {
                    clearPhoneCheckBox.setVisibility(View.GONE);
                } else {
                    clearPhoneCheckBox.setVisibility(View.VISIBLE);
                    Logger.d("输入之前前前的内容 === " + s);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (TextUtils.isEmpty(s)) {
                    clearPhoneCheckBox.setVisibility(View.GONE);
                } else {
                    clearPhoneCheckBox.setVisibility(View.VISIBLE);
                    Logger.d("输入的内容 === " + s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s)) {
                    clearPhoneCheckBox.setVisibility(View.GONE);
                    // When an edit leaves the field empty (backspace or the clear box), the
                    // stored-account dropdown opens under it and the input type switches to phone
                    // digits.
                    if (accountList != null && accountList.size() > 0 && TextUtils.isEmpty(usernameInput.getText())) {
                        accountPopup.showAsDropDown(usernameInput);
                        usernameInput.setInputType(InputType.TYPE_CLASS_PHONE);
                    }
                } else {
                    Logger.d("输入后后后的内容 === " + s);
                    clearPhoneCheckBox.setVisibility(View.VISIBLE);
                }
            }
        });
        // Focus gain opens the dropdown for an empty field. The click listener below covers taps
        // on a field that already has focus, because those do not fire a focus change.
        usernameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (accountList != null && accountList.size() > 0 && TextUtils.isEmpty(usernameInput.getText())) {
                        accountPopup.showAsDropDown(usernameInput);
                        usernameInput.setInputType(InputType.TYPE_CLASS_PHONE);
                    }
                }
            }
        });
        usernameInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (accountList != null && accountList.size() > 0 && TextUtils.isEmpty(usernameInput.getText())) {
                    accountPopup.showAsDropDown(usernameInput);
                    usernameInput.setInputType(InputType.TYPE_CLASS_PHONE);
                }
            }
        });
        clearPhoneCheckBox.setOnClickListener(this);
        // Checked masks the password with PasswordTransformationMethod; unchecked shows it in
        // plain text.
        showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // 隐藏
                    passwordInput.setTransformationMethod(PasswordTransformationMethod
                            .getInstance());
                } else {
                    // 显示
                    passwordInput
                            .setTransformationMethod(HideReturnsTransformationMethod
                                    .getInstance());
                }
                // 光标始终在尾部
                passwordInput.setSelection(passwordInput
                        .getText().length());
            }
        });
    }

    /**
     * The phone is checked first and saved to preferences as soon as it is valid, even if the
     * password then fails, so the next launch prefills it. An empty password and an invalid one
     * get different error texts. Only when both are valid are the errors cleared, the keyboard
     * hidden and login() called.
     */
    private void validateAndLogin() {
        this.phone = usernameInput.getText().toString();
        this.password = passwordInput.getText().toString();
        boolean validPhone = CommonUtils.validatePhone(phone);
        boolean validPassword = CommonUtils.validatePassword(password);
        if (validPhone) {
            usernameLayout.setErrorEnabled(false);
            CommonUtils.setValueToSP(this, "account", "telephone", phone);
            if (validPassword) {
                passwordLayout.setErrorEnabled(false);
                CommonUtils.hideKeyboard(this);
                login();
            } else if (password.length() == 0) {
                passwordLayout.setError(CommonUtils.getResString(R.string.gamecenter_input_pw_tip));
            } else {
                passwordLayout.setError(CommonUtils.getResString(R.string.gamecenter_input_pw));
            }
        } else {
            usernameLayout.setError(CommonUtils.getResString(R.string.gamecenter_pw_inputerr));
        }
    }

    /**
     * The header carries CommonUtils.getImei() under "address", and the body carries userPhone and
     * userPwd. The loading dialog cannot be cancelled, so the screen is blocked until one of the
     * two callbacks dismisses it.
     */
    private void login() {
        Map<String, String> headerParams = new HashMap<>();
        headerParams.put("address", CommonUtils.getImei());
        Map<String, String> bodyParams = new HashMap<>();
        bodyParams.put("userPhone", phone);
        bodyParams.put("userPwd", password);
        final LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        NetWorkUtil.login(headerParams, bodyParams, new NetWorkUtil.ResultCallBack() {
            @Override
            public void success(int resCode, Object object) {
                String res = (String) object;
                Logger.d("登录返回结果 == " + res);
                // On success the hasLogin flag, the phone in preferences and CacheValue.phone are
                // all set before the account list is updated.
                CommonUtils.setValueToSP(LoginActivity.this, "account", "hasLogin", "true");
                CommonUtils.setValueToSP(LoginActivity.this, "account", "telephone", phone);
                CacheValue.phone = phone;
                // 保存当前户到列表中
                List<User> users = CommonUtils.getDataListFromSP(LoginActivity.this, "accountS", "accountS");
                Logger.d("获取到的用户列表是 === " + users);
                Logger.d("获取到的用户列表的size === " + users.size());
                User user = new User();
                user.setPhone(phone);
                user.setPassword("xxx");
                // contains() uses User.equals, so whether a repeated phone is skipped depends on
                // how User defines equality. The stored entry carries the phone and the fixed
                // string "xxx", not the typed password.
                if (!users.contains(user)) {
                    users.add(user);
                }
                Logger.d("获取到的用户列表是 === " + users);
                Logger.d("获取到的用户列表的size === " + users.size());
                CommonUtils.setDataListToSP(LoginActivity.this, "accountS", "accountS", users);
                loadingDialog.dismiss();
                // The left comparison is between two different literals and is always false, so
                // the target depends only on CacheValue.needToRefresh: true opens MainActivity,
                // false opens BindActivity. This screen finishes in both cases.
                if (CacheValue.needToRefresh || "jd".equals("taiqi")) {
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    finish();
                } else {
                    startActivity(new Intent(LoginActivity.this, BindActivity.class));
                    finish();
                }
            }

            @Override
            public void failed(int errorCode, String errorMsg) {
                loadingDialog.dismiss();
                ToastUtils.showToast(errorMsg);
            }
        });
    }

    /**
     * The reset in clearCachedValues runs last on every creation; bindViews reads preferences, not
     * CacheValue, so the order does not affect the prefill.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gamecenter_login);
        bindViews();
        setListeners();
        clearCachedValues();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the returned result code equals CV.REQUESTCODE_LOGINTOREGISTER, the same constant
        // used as the request code for the register screen, this screen closes as well.
        if (resultCode == CV.REQUESTCODE_LOGINTOREGISTER) {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a denial of request code 22 has an effect, a toast; a grant does nothing here.
        if (requestCode == 22) {
            if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                ToastUtils.showToast(CommonUtils.getResString(R.string.gamecenter_nosave_permission));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back calls CommonUtils.quit instead of the default finish, so there is no return to a
        // previous screen from here.
        CommonUtils.quit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                validateAndLogin();
                break;
            case R.id.login_registAccount:
                Intent intent = new Intent();
                intent.setClass(this, RegisterActivity.class);
                // The register screen is opened with needAgree true and for a result; the service
                // screen below gets false.
                intent.putExtra("needAgree", true);
                startActivityForResult(intent, CV.REQUESTCODE_LOGINTOREGISTER);
                break;
            case R.id.login_forgetpw:
                Intent intent2 = new Intent();
                intent2.setClass(this, ForgetPwActivity.class);
                startActivity(intent2);
                break;
            case R.id.tqc_service_define:
                Intent intent3 = new Intent();
                intent3.setClass(this, ServiceActivity.class);
                intent3.putExtra("needAgree", false);
                startActivity(intent3);
                break;
            case R.id.cb_phone:
                // Emptying the text triggers afterTextChanged, which hides this box and, when
                // stored accounts exist, opens the dropdown.
                usernameInput.setText("");
                usernameInput.requestFocus();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                break;
        }
    }

    /**
     * Reads the outer accountList directly, so a removal shows up as soon as notifyDataSetChanged
     * is called.
     */
    class AccountAdapter extends BaseAdapter {
        private TextView phoneText;

        @Override
        public int getCount() {
            return accountList == null ? 0 : accountList.size();
        }

        @Override
        public Object getItem(int position) {
            return accountList == null ? null : accountList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (accountList == null || accountList.size() <= 0) return null;
            User user = accountList.get(position);
            View view = View.inflate(LoginActivity.this, R.layout.item_account, null);
            phoneText = view.findViewById(R.id.tv_phone1);
            CheckBox clearPhoneCheckBox = view.findViewById(R.id.cb_phone1);
            phoneText.setText(user.getPhone());
            clearPhoneCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the entry at this row's position, persists the whole remaining list
                    // under "accountS", then redraws the rows while the popup stays open.
                    accountList.remove(position);
                    CommonUtils.setDataListToSP(LoginActivity.this, "accountS", "accountS", accountList);
                    AccountAdapter.this.notifyDataSetChanged();
                }
            });
            return view;
        }
    }
}
