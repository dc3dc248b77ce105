/*
 * Statistics entry with no setters, holding a time string, a content string and an int type; the
 * id lives in BaseEntity, and toString prints the three fields under the label StatisticsDTO.
 */
package com.kl.kitlocate.obfuscated;

import java.io.Serializable;

public class StatisticsRecord extends BaseEntity implements Serializable {

    public StatisticsRecord(long id, String time, String content, int type) {
        super(id);
        this.time = time;
        this.content = content;
        this.type = type;
    }

    /**
     * Does not call super(id), so the id is whatever BaseEntity's no-argument constructor leaves.
     */
    public StatisticsRecord(String time, String content, int type) {
        this.time = time;
        this.content = content;
        this.type = type;
    }

    private String time;
    private String content;
    private int type;

    public String getTime() {
        return time;
    }

    public String getContent() {
        return content;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return "StatisticsDTO{" +
                "time='" + time + '\'' +
                ", content='" + content + '\'' +
                ", type=" + type +
                '}';
    }
}
