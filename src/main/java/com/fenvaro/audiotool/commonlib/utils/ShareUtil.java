/*
 * Starts a system share sheet that sends one content URI to a chosen messaging or social app, or
 * to any matching app. ShareApp lists the supported targets. getComponentName maps a target to a
 * fixed package and activity pair. shareToApp builds an ACTION_SEND intent, narrows it to that
 * target's package when a pair exists, and shows a chooser only if some installed activity can
 * handle the intent.
 */
package com.fenvaro.audiotool.commonlib.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public abstract class ShareUtil {
    /**
     * Every constant passes -1 for both its icon and its string id, so getIcon and getStr return
     * -1 for all of them.
     */
    public enum ShareApp {
        messenger(-1, -1),
        youtube(-1, -1),
        facebook(-1, -1),
        instagram(-1, -1),
        whatsapp(-1, -1),
        line(-1, -1),
        email(-1, -1),
        def(-1, -1);

        public int icon;
        public int str;

        ShareApp(int icon, int str) {
            this.icon = icon;
            this.str = str;
        }

        /**
         * Returns a new array on each call, in the same order as the declarations, so callers can
         * change it without touching the enum.
         */
        public static ShareApp[] getAll() {
            return new ShareApp[]{
                    messenger,
                    youtube,
                    facebook,
                    instagram,
                    whatsapp,
                    line,
                    email,
                    def
            };
        }

        public int getIcon() {
            return icon;
        }

        public int getStr() {
            return str;
        }
    }

    /**
     * Only email and def give null: email through its empty case, and def because no case covers
     * it. Callers must treat null as meaning no specific target.
     */
    public static ComponentName getComponentName(ShareApp shareApp) {
        ComponentName componentName = null;
        switch (shareApp) {
            case messenger:
                componentName = new ComponentName(
                        "com.facebook.orca",
                        "com.facebook.messenger.intents.ShareIntentHandler");
                break;
            case youtube:
                componentName = new ComponentName(
                        "com.google.android.youtube",
                        "com.google.android.youtube.UploadIntentHandlingActivity");
                break;
            case facebook:
                componentName = new ComponentName(
                        "com.facebook.katana",
                        "com.facebook.composer.shareintent" +
                                ".ImplicitShareIntentHandlerDefaultAlias");
                break;
            case instagram:
                componentName = new ComponentName(
                        "com.instagram.android",
                        "com.instagram.share.handleractivity.ShareHandlerActivity");
                break;
            case whatsapp:
                componentName = new ComponentName(
                        "com.whatsapp",
                        "com.whatsapp.ContactPicker");
                break;
            case line:
                componentName = new ComponentName(
                        "jp.naver.line.android",
                        "jp.naver.line.android.activity" +
                                ".selectchat.SelectChatActivityLaunchActivity");
                break;
            case email:
                break;
        }
        return componentName;
    }

    /**
     * The caller must make sure the receiving app can open uri. The intent grants read permission
     * on it, and type should be the MIME type of the shared content.
     */
    public static void shareToApp(Context context, Uri uri, String type, ShareApp sharePkg, String titleStr) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.setType(type);

        ComponentName componentName = getComponentName(sharePkg);
        // Only the package name is used, not the activity class. Android can then pick any
        // matching activity in that app, and a null pair leaves the share open to all apps.
        if (componentName != null) {
            share.setPackage(componentName.getPackageName());
        }

        Intent chooser = Intent.createChooser(share, titleStr);

        // Resolution is checked on the inner share intent, not on the chooser. If the target app
        // is missing or nothing accepts the type, the method returns without doing anything.
        if (share.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(chooser);
        }
    }
}
