package com.velvabex.gametools.login;

/**
 * 登录结果; msg says why a login failed.
 */
public class LoginResult {
    public String openid;
    public String unionid;
    public String nickname;
    public String avatar;
    public String msg;
}
