/*
 * Gathers the library's resource ids into nested holders by kind (view ids, strings, layouts,
 * images, colors, pro artwork, menus), so screens read, for example, AppResources.ResIds.listView
 * instead of R directly. Each field is a public static int copied from the matching R entry when
 * its holder class is first initialized, and nothing here calls any other code. The fields are not
 * final, so any code may reassign one, and every later reader then gets the new id.
 */
package com.renneza.cglibrary;

/**
 * The resource ids the cglibrary screens address by name. Each field is the
 * com.renneza.cglibrary.R id of the same name, so the library code stays apart from the app's R.
 */
public class AppResources {

    /**
     * Ids from R.id. Each field keeps the exact name of the entry it copies, spelling included
     * (tf_titel, tf_subtitel). If an id is renamed in a layout, its line here must be renamed too,
     * or R.id no longer has that field and the build fails.
     */
    public static class ResIds {
        public static int b_clear_not = R.id.b_clear_not;
        public static int b_close = R.id.b_close;
        public static int b_info = R.id.b_info;
        public static int b_lock = R.id.b_lock;
        public static int change_language = R.id.change_language;
        public static int close_info = R.id.close_info;
        public static int cross = R.id.cross;
        public static int current_flag = R.id.current_flag;
        public static int currently_whitelisted = R.id.currently_whitelisted;
        public static int get_pro = R.id.get_pro;
        public static int ignore_always = R.id.ignore_always;
        public static int ignore_today = R.id.ignore_today;
        public static int ignored_apps = R.id.ignored_apps;
        public static int listView = R.id.listView;
        public static int notification_overlay = R.id.notification_overlay;
        public static int pullToRefresh = R.id.pullToRefresh;
        public static int scrollView = R.id.scrollView;
        public static int search_edittext = R.id.search_edittext;
        public static int search_field = R.id.search_field;
        public static int status = R.id.status;
        public static int switch_auto_protection = R.id.switch_auto_protection;
        public static int switch_device_admin = R.id.switch_device_admin;
        public static int switch_notifications = R.id.switch_notifications;
        public static int switch_setpasscode = R.id.switch_setpasscode;
        public static int switch_sound = R.id.switch_sound;
        public static int switch_startup = R.id.switch_startup;
        public static int symbol = R.id.symbol;
        public static int tf_subtitel = R.id.tf_subtitel;
        public static int tf_titel = R.id.tf_titel;
        public static int timestamp = R.id.timestamp;
        public static int title_ignore_always = R.id.title_ignore_always;
        public static int title_ignore_today = R.id.title_ignore_today;
        public static int tv_autoprotection = R.id.tv_autoprotection;
        public static int update = R.id.update;
    }

    /**
     * String resource ids, not text. A caller still resolves each one through getString on a
     * Context, which returns the text for that context's current locale, so a language change
     * shows once the screen resolves the id again.
     */
    public static class ResStrings {
        public static int added = R.string.added;
        public static int added_whitelist = R.string.added_whitelist;
        public static int admin_removed = R.string.admin_removed;
        public static int app = R.string.app;
        public static int apps = R.string.apps;
        public static int cam_protected = R.string.cam_protected;
        public static int cam_unprotected = R.string.cam_unprotected;
        public static int clear_logfile = R.string.clear_logfile;
        public static int close = R.string.close;
        public static int contact_support = R.string.contact_support;
        public static int currently_whitelisted = R.string.currently_whitelisted;
        public static int ignore_always = R.string.ignore_always;
        public static int ignore_today = R.string.ignore_today;
        public static int ignored_always = R.string.ignored_always;
        public static int ignored_today = R.string.ignored_today;
        public static int loading_notifications = R.string.loading_notifications;
        public static int myAction = R.string.myAction;
        public static int never = R.string.never;
        public static int new_app = R.string.new_app;
        public static int notice = R.string.notice;
        public static int only_cam = R.string.only_cam;
        public static int only_pro = R.string.only_pro;
        public static int removed = R.string.removed;
        public static int removed_whitelist = R.string.removed_whitelist;
        public static int searching = R.string.searching;
        public static int select_time = R.string.select_time;
        public static int settings_desc_autoprotection_currently = R.string.settings_desc_autoprotection_currently;
        public static int share = R.string.share;
        public static int share_via = R.string.share_via;
        public static int subject_hint = R.string.subject_hint;
        public static int timestamp_format = R.string.timestamp_format;
        public static int unknown_process = R.string.unknown_process;
        public static int whitelist_info = R.string.whitelist_info;
    }

    /**
     * Layout resource ids, named exactly as the entries of R.layout, for inflating the list rows
     * and the whole screens.
     */
    public static class ResLayouts {
        public static int adapter_ignored = R.layout.adapter_ignored;
        public static int adapter_notification = R.layout.adapter_notification;
        public static int adapter_whitelist = R.layout.adapter_whitelist;
        public static int layout_ignored = R.layout.layout_ignored;
        public static int layout_notification_center = R.layout.layout_notification_center;
        public static int layout_settings = R.layout.layout_settings;
        public static int layout_whitelist = R.layout.layout_whitelist;
        public static int layout_widget = R.layout.layout_widget;
    }

    /**
     * Image ids. The two whitelist lock icons come from R.mipmap while the rest come from
     * R.drawable, so moving any of these images between those resource folders means changing its
     * line here as well.
     */
    public static class ResDrawables {
        public static int ic_notification_deep_detective = R.drawable.ic_notification_deep_detective;
        public static int ic_switch_on = R.drawable.ic_switch_on;
        public static int ic_switch_off = R.drawable.ic_switch_off;
        public static int ic_whitelist_lock = R.mipmap.ic_whitelist_lock;
        public static int ic_whitelist_unlock = R.mipmap.ic_whitelist_unlock;
        public static int ic_widget_protected = R.drawable.ic_widget_protected;
        public static int ic_widget_unprotected = R.drawable.ic_widget_unprotected;
    }

    /**
     * Color resource ids, not ARGB values. A caller has to resolve them through a Context's
     * resources before using them to paint text or views.
     */
    public static class ResColors {
        public static int colorAccent = R.color.colorAccent;
        public static int green = R.color.green;
        public static int red = R.color.red;
    }

    /**
     * The pro artwork shown by BaseActivity.showProDialog / applyProImage.
     */
    public static class ResImages {
        /**
         * These are R.drawable ids of the kind ImageView.setImageResource accepts, which is how
         * showProDialog and applyProImage display the one they are given.
         */
        public static int ic_pro_nc = R.drawable.ic_pro_nc;
        public static int ic_pro_pc = R.drawable.ic_pro_pc;
        public static int ic_pro_whitelist = R.drawable.ic_pro_whitelist;
    }

    /**
     * Menu ids from R.menu, with notification_menu as the only entry.
     */
    public static class ResMenus {
        public static int notification_menu = R.menu.notification_menu;
    }
}
