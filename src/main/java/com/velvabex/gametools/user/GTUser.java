/*
 * Process-wide static holders for a user ID and an open ID, both starting empty.
 */
package com.velvabex.gametools.user;

/**
 * 登录的用户信息
 */
public class GTUser {
    public static String UserID = "";
    public static String OpenID = "";
}
