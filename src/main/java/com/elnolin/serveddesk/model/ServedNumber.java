/*
 * Turns the server's comma-separated number strings into number/nickname pairs through the static
 * parser, keeping the input order.
 */
package com.elnolin.serveddesk.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 到号 (a served/coming order number). The server lists each entry as a string
 * "number,nickname" (the nickname part is optional).
 */
public class ServedNumber extends BaseModel {
    private String number;
    private String nickname;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * Null input gives an empty list.
     */
    public static List<ServedNumber> getServedNumberList(List<String> list) {
        List<ServedNumber> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        for (String item : list) {
            // Null entries are dropped, so the result can be shorter than the input.
            if (item == null) {
                continue;
            }
            // The limit of 2 splits only at the first comma, so "A12, Tom, Jr" gives number "A12"
            // and nickname "Tom, Jr". Both parts are trimmed, and "B3", with no comma, gets an
            // empty nickname rather than null.
            String[] parts = item.split(",", 2);
            ServedNumber servedNumber = new ServedNumber();
            servedNumber.setNumber(parts[0].trim());
            servedNumber.setNickname(parts.length > 1 ? parts[1].trim() : "");
            result.add(servedNumber);
        }
        return result;
    }
}
