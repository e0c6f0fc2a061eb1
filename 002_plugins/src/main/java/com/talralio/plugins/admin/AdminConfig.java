package com.talralio.plugins.admin;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The server secret, a Base64 AES key, that user tokens are encrypted with.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AdminConfig {
    @XmlElement
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
