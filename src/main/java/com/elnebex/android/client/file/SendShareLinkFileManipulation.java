/*
 * Sends a public share link as an email-type intent. The constructor requires a non-null link
 * code. doAction builds an HTML body, turns it into styled text with Html.fromHtml and hands it to
 * a chooser. The link is made from a share-URL resource, the stored username and the code.
 */
package com.elnebex.android.client.file;

import android.content.Context;
import android.content.Intent;
import android.text.Html;

import com.elnebex.android.client.R;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.utility.StringUtil;

public class SendShareLinkFileManipulation extends FileManipulation {


    private String __publicLinkCode;


    public SendShareLinkFileManipulation(Context context, String publicLinkCode) {

        super(context);
        // Fails fast here, because the code is only read later inside constructHtmlBody.
        if (publicLinkCode == null)
            throw new IllegalArgumentException("PublicKey is null can't make link!");

        __publicLinkCode = publicLinkCode;
    }

    @Override
    public void doAction() {
        super.doAction();

        Intent intent = new Intent(Intent.ACTION_SEND);

        // The message/rfc822 type limits the chooser to apps that handle email messages.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, StringUtil.getString(R.string.email_subject));
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(constructHtmlBody()));
        this.context.startActivity(Intent.createChooser(intent, StringUtil.getString(R.string.email_chooser_title)));
    }


    public String constructHtmlBody() {
        String webGuiLinkUrl = StringUtil.getString(R.string.web_gui_link_url);
        String shareUrl = StringUtil.getString(R.string.share_url);
        String header = StringUtil.getString(R.string.email_body_header);
        String promoAndroid = StringUtil.getString(R.string.email_body_promo);
        // No separator is added after shareUrl, so the resource must end with one. For example,
        // shareUrl "S", username "u" and code "c" give "Su/c".
        String link = shareUrl + SettingManager.getInstance().getUsername() + "/" + __publicLinkCode;

        StringBuilder sb = new StringBuilder();

        // The link is written both as the href and as the visible text, with no escaping of its
        // characters.
        sb.append("<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\"></head><body dir=\"auto\"><div><a href=\"" + link + "\">" + link + "</a><p>");
        sb.append(header);
        sb.append("</p>");

        sb.append("<p> ");
        sb.append(promoAndroid);
        sb.append(" <a href=\"");
        sb.append(webGuiLinkUrl);
        sb.append("\">");
        sb.append(webGuiLinkUrl);
        sb.append("</a></p>");

        // Trailing breaks leave blank space below the text once Html.fromHtml renders it.
        sb.append("</div><div><br><br><div><br></div></div></body></html>");

        return sb.toString();

    }

}
