/*
 * Serializable record of one truck: owner, plate, registration, origin and destination region,
 * size and weight, plus integer codes for check state, transport kind and status. String fields
 * start empty and numbers start at zero, except carStatus and delFlag, which start at 1. Helper
 * methods join the region parts with hyphens and turn each code into a fixed label. The private
 * selected value can be reached only through its getter and setter.
 */
package com.rennotia.jingbo.transport.model;

import java.io.Serializable;

public class TruckInfo implements Serializable{

    public String carID = "";
    public String carPlate = "";
    public String carOwner = "";
    public String carOwnerTel = "";
    public String carOwnerNo = "";
    public String carNo = "";
    public String carRegDate = "";
    public String carVerifyDate = "";
    public String carFprovince = "";
    public String carFcity = "";
    public String carFcounty = "";
    public String carTprovince = "";
    public String carTcity = "";
    public String carTcounty = "";
    public String carType = "";
    public double carLength = 0;
    public double carWidth = 0;
    public double carHeight = 0;
    public double carWeight = 0;
    public int carCheck = 0;
    public String userID = "";
    public String carTelNo = "";
    public int carStatus = 1;
    public int delFlag = 1;
    public int transType;
    public String driverName = "";
    public String checkUser = "";
    public String checkUserName = "";
    public String userName = "";
    public String userRealName = "";
    public String compId = "";
    public String compName = "";
    public int sourceType = 0;

    private int selected = 0;

    public int getSelected(){
        return selected;
    }

    public void setSelected(int selected){
        this.selected = selected;
    }
    
    public String getFrom(){
    	// The province leads; city and county are appended with "-" only when non-null and
    	// non-empty, e.g. "A", "B", "" gives "A-B".
    	String from = carFprovince;
    	if (carFcity != null && !"".equalsIgnoreCase(carFcity))
    		from += "-" + carFcity;
    	if (carFcounty != null && !"".equalsIgnoreCase(carFcounty))
    		from += "-" + carFcounty;
    	return from;
    }
    
    public String getTo(){
    	String to = carTprovince;
    	if (carTcity != null && !"".equalsIgnoreCase(carTcity))
    		to += "-" + carTcity;
    	if (carTcounty != null && !"".equalsIgnoreCase(carTcounty))
    		to += "-" + carTcounty;
    	return to;
    }
    
    public String getCheckStatus(){
    	// Codes 1, 2 and 3 each get their own label; any other value, including the default 0,
    	// yields "".
    	if (carCheck == 1){
    		return "未审核";
    	}else if (carCheck == 2){
    		return "已审核";
    	}else if (carCheck == 3){
    		return "审核未通过";
    	}
    	return "";
    }
    
    public String getTransType(){
    	// Only codes 1 and 2 have labels; transType defaults to 0, which yields "".
    	if (transType == 1){
    		return "普货";
    	}else if (transType == 2){
    		return "危化品";
    	}
    	return "";
    }
    
    public String getCarStatus(){
    	// carStatus starts at 1, so a new object reports the first label; codes other than 1 and 2
    	// give "".
    	if (carStatus == 1){
    		return "空闲";
    	}else if (carStatus == 2){
    		return "执行任务中";
    	}
    	return "";
    }

}
