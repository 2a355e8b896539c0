/*
 * Gson-mapped holder for three strings, ip, geo-ip and API Help, extending BaseModel; the
 * constructor sets all three at once and the setters change them one at a time.
 */
package com.ixdara.bulbul.models.getipdetail;

import com.ixdara.bulbul.models.BaseModel;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class IpResponseModel extends BaseModel implements Serializable {

    @Expose
    @SerializedName("ip")
    private String ip;

    @Expose
    @SerializedName("geo-ip")
    private String geoIp;

    @Expose
    @SerializedName("API Help")
    private String apiHelp;

    public String getIp()
    {
        return ip;
    }

    public void setIp(String ip)
    {
        this.ip = ip;
    }

    public String getGeoIp()
    {
        return geoIp;
    }

    public void setGeoIp(String geoIp)
    {
        this.geoIp = geoIp;
    }

    public String getApiHelp()
    {
        return apiHelp;
    }

    public void setApiHelp(String apiHelp)
    {
        this.apiHelp = apiHelp;
    }

    public IpResponseModel(String ip,String geoIp,String apiHelp)
    {
        this.ip = ip;
        this.geoIp = geoIp;
        this.apiHelp = apiHelp;
    }
}
