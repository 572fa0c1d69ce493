/*
 * Holds camera and encoder settings as a string-keyed map of boxed values. The KEY constants name
 * the entries, and their INT or BOOLEAN prefixes name the type the getters expect. Callers put
 * values in and read them back through typed getters that return a default when nothing is stored.
 */
package com.melraro.va.app.camera;

import java.util.HashMap;
import java.util.Map;

public class VideoParam
{

    public static final String KEY_INT_PREVIEW_WIDTH = "width";
    public static final String KEY_INT_PREVIEW_HEIGHT = "height";
    @Deprecated
    public static final String KEY_INT_VIDEO_QUALITY = "quality";
    public static final String KEY_INT_FRAME_RATE = "frame_rate";
    public static final String KEY_INT_CAMERA_ID = "camera_id";
    /**
     * 旋转图像
     */
    public static final String KEY_INT_FRAME_ROTATE_DEGREE = "frame_rotate_degree";
    /**
     * 显示效果旋转
     */
    public static final String KEY_INT_DISPLAY_ROTATE_DEGREE = "display_rotate_degree";

    public static final String KEY_INT_SCREEN_ROTATION = "screen_orientation";
    public static final String KEY_BOOLEAN_EXTERNAL_CAMERA = "external_camera";
    public static final String KEY_BOOLEAN_ENCODE_COMPATIBILITY = "encode_compatibility";
    public static final String KEY_INT_BIT_RATE = "bit_rate";
    public static final String KEY_INT_TAKE_PICTURE_WIDTH = "take_picture_width";
    public static final String KEY_INT_TAKE_PICTURE_HEIGHT = "take_picture_height";
    public static final String KEY_INT_TAKE_PICTURE_JPEG_QUALITY = "jpeg_quality";


    /**
     * A HashMap with no synchronization; putting an existing key replaces its earlier value.
     */
    private Map<String,Object> params = new HashMap<String,Object>();


    public void putParam(String key,Object obj){
        params.put(key,obj);
    }

    public Object getParam(String key){
        return params.get(key);
    }

    public int getIntParam(String key,int defVal){
        Object object = getParam(key);
        // A key that was never put and a key mapped to null both return the default.
        if (object ==null){
            return defVal;
        }

        // The cast unboxes a stored Integer; any other stored type, such as a Long or a String,
        // throws ClassCastException.
        return (int)object;
    }

    public boolean getBooleanParam(String key,boolean defVal){

        Object object = getParam(key);
        if (object ==null){
            return defVal;
        }

        // Only a stored Boolean unboxes; any other type throws ClassCastException, the same as in
        // getIntParam.
        return (boolean)object;

    }



}
