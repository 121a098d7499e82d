/*
 * Holds eight web link strings, each starting as an empty string rather than null.
 */
package com.elnebex.android.client.data;

public class WebSiteLinks {

    public String facebookLink = "";
    public String faqLink = "";
    public String supportLink = "";
    public String homePageLink = "";
    public String upgradeLink = "";
    public String downloadWinLink = "";
    public String downloadMacLink = "";
    public String forumLink = "";

    /**
     * Prints all eight fields in declaration order.
     */
    @Override
    public String toString() {
        return "WebSiteLinks{" +
                "facebookLink='" + facebookLink + '\'' +
                ", faqLink='" + faqLink + '\'' +
                ", supportLink='" + supportLink + '\'' +
                ", homePageLink='" + homePageLink + '\'' +
                ", upgradeLink='" + upgradeLink + '\'' +
                ", downloadWinLink='" + downloadWinLink + '\'' +
                ", downloadMacLink='" + downloadMacLink + '\'' +
                ", forumLink='" + forumLink + '\'' +
                '}';
    }
}
