package com.talremex.asta360.signin;

/**
 * Stand-in for Facebook sign-in, a service that is not rebuilt here: it hands back the account a
 * run or test has given it (email, name, picture URL), and null, a cancelled sign-in, when none
 * was given.
 */
public class FacebookSignIn {

    public static String[] account;

    public static void give(String email, String name, String pictureUrl) {
        account = new String[]{email, name, pictureUrl};
    }

    public static String[] signIn() {
        return account;
    }
}
