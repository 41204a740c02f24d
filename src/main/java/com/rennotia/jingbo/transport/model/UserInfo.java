/*
 * Serializable account record holding login, company, region and bank fields. Several numeric
 * codes have nonzero defaults, such as userType at 99 and checkStatus, flag and dangerous at 1.
 * Two helpers turn memberType into a label and join province, city and county into one location
 * string.
 */
package com.rennotia.jingbo.transport.model;

import android.text.TextUtils;

import java.io.Serializable;

public class UserInfo implements Serializable {
    public String id;
    public String salt;
    //登录用户id
    public String userName;
    //登录密码
    public String password;
    //注册号//非自然人的登录ID
    public String regCode;
    //别名
    public String useralias;
    //用户名称 // 自然人的姓名和营业执照号码
    public String userRealName;
    //法定代表人身份证号码
    public String identiNO;
    public String instiFrame;
    //类型
    public int memberType = 0;
    //用户类型
    public int userType = 99;
    //地址//营业地址和住所
    public String userAddr;
    //区域 省
    public String province;
    // 区域 市
    public String city;
    //区域 县
    public String county;
    //企业法律代表身份证号//注册号或者税务登记号
    public String taxRegist;
    //营业执照编号
    public String busiLicense;
    //角色Id
    public String roleId = "";
    //角色名称
    public String roleName = "";
    //联系电话
    public String mobile;
    //注册日期
    public String regDate;
    //1为必须审核，0为不必须审核
    public int checkStatus = 1;
    //1是删除0是未删除
    public int flag = 1;
    //cms操作用的key
    public String cmsKey;
    //开户银行
    public String bank = "";
    //银行账号
    public String account = "";
    //是否允许运输危化品 1允许
    public int dangerous = 1;
    //企业父ID
    public String parentId = "";
    // 是否是子用户
    public int isChild = 0;


    @Override
    public String toString() {
        // May return null, since userRealName has no default value.
        return userRealName;
    }

    public String getMemberTypeString() {
        // Codes 1 to 3 have their own labels; every other value, including the default 0, falls
        // through to the last label.
        if (memberType == 1) {
            return "平台内部人员";
        } else if (memberType == 2) {
            return "车主";
        } else if (memberType == 3) {
            return "货主";
        } else {
            return "物流企业";
        }
    }

    public String getLocation() {
        // Each present part except county gets a trailing "-", e.g. "P", "C", "" gives "P-C-", and
        // all-empty parts give "".
        String location = "";
        if (!TextUtils.isEmpty(province))
            location += province + "-";
        if (!TextUtils.isEmpty(city))
            location += city + "-";
        if (!TextUtils.isEmpty(county))
            location += county;
        return location;
    }

}
