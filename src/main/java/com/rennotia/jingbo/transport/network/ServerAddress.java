/*
 * Global static state shared across the app: a base server address, relative endpoint paths, and
 * session-wide values such as the current user, permissions, location, a timer and the province
 * list. The fields are plain statics with no accessors, so any class may read or replace them.
 * PermissionList.add reads permission directly, so menu filtering depends on that list being
 * assigned first.
 */
package com.rennotia.jingbo.transport.network;

import android.os.CountDownTimer;

import com.baidu.location.BDLocation;
import com.rennotia.jingbo.transport.model.SProvince;
import com.rennotia.jingbo.transport.model.User;

import java.util.List;

public class ServerAddress {

    /**
     * Not final, so it can be replaced at run time; it ends with "/", while the paths below start
     * without one.
     */
    public static String HOST = "https://www.server.example/";


    /**
     * Each path is relative to HOST; CAR_SOURCE_SEARCH and CAR_SOURCE_LIST hold the same string,
     * so editing one leaves the other unchanged.
     */
    public static final String CAR_SOURCE_SEARCH = "carSourceInfoQuery/getList.shtml";
    public static final String USER_LOGIN = "applogin.shtml";
    public static final String SAVE_DEVICE_TOKEN = "updevice.shtml";
    public static final String AUDIT_USER_LIST = "member/memuncheck.shtml";
    public static final String AUDIT_USER_INFO = "member/appmemcheck.shtml";
    public static final String MY_GOODS_LIST = "cargoQuery/cargocuilist.shtml";
    public static final String MY_SUBSCRIBE_INFO_LIST = "cargoQuery/cargonuslist.shtml";
    public static final String PUBLISH_GOODS = "cargo/addCargo.shtml";
    public static final String EDIT_GOODS = "cargo/updateCargo.shtml";
    public static final String GET_REGCODE = "getregcode.shtml";
    public static final String REGISTER = "user/register.shtml";
    public static final String GET_CODE = "getcode.shtml";
    public static final String GOODS_LIST = "cargoQuery/cargoinfolistfp.shtml";
    public static final String NEARBY_GOODS_SOURCE = "cargoQuery/nearcargo.shtml";
    public static final String NEARBY_CAR_SOURCE = "carSourceInfoQuery/nearcarsource.shtml";
    public static final String MY_TRUCKS = "carInfoQuery/findByUserIDList.shtml";
    public static final String DEL_SUBSCRIBE = "usersc/del.shtml";
    public static final String RESET_PSW = "resetpwd.shtml";
    public static final String MY_ORDER = "orderInfo/findByUserIDList.shtml";
    public static final String MY_ORDER_HISTORY = "orderInfo/findbyUserIdHisList.shtml";
    public static final String AUDIT_CAR_LIST = "carInfoQuery/auditCarInfoList.shtml";
    public static final String AUDIT_CAR_INFO = "carInfo/auditCarInfo.shtml";
    public static final String VALIDATE_CODE = "orderInfo/validatecode.shtml";
    public static final String GOODS_PRICE = "cargoBid/queryBid.shtml";

    public static final String MY_CAR_LIST = "carSourceInfoQuery/findByUserIDList.shtml";
    public static final String PUBLISH_CARS = "carSourceInfo/addCarSourceInfo.shtml";
    /**
     * Holds the same value as PUBLISH_CARS; changing only one of them makes the two differ.
     */
    public static final String PUBLISH_CAR_SOURCE = "carSourceInfo/addCarSourceInfo.shtml";
    public static final String SUBSCRIBE_ROUTE_LIST = "usersc/getsclist.shtml";
    public static final String ADD_SUBSCRIBE = "usersc/addus.shtml";
    public static final String ADD_CAR = "carInfo/addCarInfo.shtml";
    public static final String UPDATE_CAR = "carInfo/updateCarInfo.shtml";
    public static final String CAR_SOURCE_LIST = "carSourceInfoQuery/getList.shtml";
    public static final String UPLOAD_CAR_IMAGE = "img/newupload.shtml";
    public static final String IMAGE_DETAIL = "img/detail.shtml";
    public static final String DELETE_IMAGE = "img/delimg.shtml";
    public static final String BID_GOODS = "cargoBid/addBid.shtml";
    public static final String USER_LOCATION = "user/addusertack.shtml";
    public static final String USER_MESSAGE = "user/usermessage.shtml";
    public static final String UPDATE_MESSAGE = "user/updatemsgstatus.shtml";
    public static final String CHECK_APP_UPDATE = "verinfo.shtml";
    public static final String FIND_CAR_PLATE = "carInfoQuery/findusercarplates.shtml";
    public static final String MY_HISTORY_TASK_LIST = "driver/hismilist.shtml";
    public static final String MY_TASK_LIST = "driver/milist.shtml";
    public static final String UPDATE_TASK_STATUS = "driver/setmissionstatus.shtml";
    public static final String TASK_DETAILS = "driver/getmissiondata.shtml";
    public static final String UPDATE_TASK = "driver/updatemisdata.shtml";
    public static final String UPLOAD_PIC = "driver/uploadpic.shtml";
    public static final String GET_PICNUM = "driver/getpicnum.shtml";
    public static final String UPLOAD_RECEIPT_IMAGE = "orderInfo/uploadpic.shtml";
    public static final String CARRIAGE_ORDER = "orderInfo/carUserOrders.shtml";
    public static final String DELIVERY_ORDER = "orderInfo/cgUserOrders.shtml";
    public static final String USER_INFO = "user/uinfo.shtml";
    public static final String UPDATE_USER = "user/updateuser.shtml";
    public static final String CHANGE_PSW = "user/changepwd.shtml";
    public static final String ORDER_AVAILABLE_CAR = "carInfoQuery/findSendCarList.shtml";
    public static final String DISPATCH_ORDER = "orderInfo/orderrelcar.shtml";
    public static final String ORDER_RELATED_CAR = "orderInfo/getordercarrel.shtml";
    public static final String ORDER_STATUS = "orderInfo/getorderstatus.shtml";
    public static final String DELETE_MY_GOODS = "cargo/delCargo.shtml";
    public static final String CONFIRM_ORDER_RECEIPT = "orderInfo/auditordercar.shtml";
    public static final String CANCEL_ORDER = "orderInfo/orderCancel.shtml";
    public static final String GOODS_APPOINTMENT = "cargoAppoint/addCargoAppoint.shtml";
    public static final String CAPTURE_GOODS = "cargo/pickCargo.shtml";
    public static final String DIVIDE_GOODS = "minuscg/pickcargo.shtml";
    public static final String CAR_LOCATION = "member/getcartrack.shtml";
    public static final String LOGISTICS_COMPANY = "member/getmemlist.shtml";
    public static final String BALANCE_RECEIVE = "banlance/recive.shtml";
    public static final String BALANCE_PAYBLE = "banlance/payble.shtml";
    
    /**
     * Last location fix, shared across the app; it is null until some caller assigns it.
     */
    public static BDLocation baiduLocation;
    
    /**
     * Shared timer slot, null until assigned.
     */
    public static CountDownTimer timer;
    
    /**
     * Plain static flag that starts false; this class never changes it.
     */
    public static boolean isStart = false;
    
    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000, well within int range.
     */
    public static final int REST_TIME = 5 * 60 * 1000;

    /**
     * Null until some caller assigns it.
     */
    public static String sessionId;

    /**
     * Current user, null until assigned; a User's own string fields default to empty strings.
     */
    public static User user;
    
    /**
     * Permission names that PermissionList.add matches against each MainMenuItem.getPermission();
     * while this is null, that list accepts no items.
     */
    public static List<String> permission;

    /**
     * Shared province tree, null until assigned; because SProvince equality uses only the name,
     * lookups such as indexOf match provinces by name.
     */
    public static List<SProvince> provinceList = null;
}
