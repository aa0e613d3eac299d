package com.pelnetor.android.utils;

import com.pelnetor.android.constant.Constant;

public class SportUtils {
    /**
     * 根据用户身高算出步长（单位：公里）
     * 男：身高cm×0.415 = 步长cm
     * 女：身高cm×0.412 = 步长cm
     *
     * @param height
     * @param sex
     * @return
     */
    public static float getStepLenght(int height, int sex) {

        // Any sex other than MALE uses the 0.412 factor. Dividing by 100000 turns cm into km, e.g.
        // 170 cm male gives 70.55 cm = 0.0007055 km.
        return sex == Constant.MALE ? 0.415f * height / 100000 : 0.412f * height / 100000;
    }

    /**
     * 计算消耗卡路里
     *
     * @param weight
     * @param steps
     * @param stepLength
     * @return
     */
    public static float getCalurie(int weight, int steps, float stepLength) {
        //千卡 = 体重（kg）× 运动距离（公里）× 1.036
        return weight * stepLength * steps * 1.036f;
    }

}
