package com.renneza.cglibrary;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device admin (policy res/xml/device_admin.xml: disable-camera). Both generations
 * stop the camera through it.
 */
public class DeviceAdmin extends DeviceAdminReceiver {
}
