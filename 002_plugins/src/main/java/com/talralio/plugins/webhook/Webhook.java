package com.talralio.plugins.webhook;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The JSON body of a webhook registration: the URL that the payloads are posted to.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Webhook {
    @XmlElement
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
