/*
 * Builds the outgoing protocol object for one file packet. The constructor installs a FileBody as
 * the body data, and every setter casts getBodyData() back to FileBody and forwards the value, so
 * the file fields always live in that body rather than in this class. Every field is a string,
 * including the size and packet counters. toString wraps the protocol version, the cipher code and
 * the superclass text in one JSON-style object.
 */
package com.lorrirex.common.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 文件参数，用于构建发送的协议
 *
 * @ClassName: FileDataParam
 * @see com.lorrirex.common.data.DataParam
 */
public class FileDataParam extends DataParam {

    private static final long serialVersionUID = -6998688996310417776L;

    /**
     * The body must be set here, before any setter runs, because each setter below casts
     * getBodyData() to FileBody.
     */
    public FileDataParam()
    {
        super();
        setBodyData(new FileBody());
    }

    /**
     * Each of these setters only forwards to the body; if the body were replaced with another
     * BodyData type, the cast would throw ClassCastException.
     */
    public void setGuid(String guid) {
        ((FileBody) getBodyData()).setGuid(guid);
    }

    public void setCompressType(String compressType) {
        ((FileBody) getBodyData()).setCompressType(compressType);
    }

    public void setModuleCode(String moduleCode) {
        ((FileBody) getBodyData()).setModuleCode(moduleCode);
    }

    public void setFileType(String fileType) {
        ((FileBody) getBodyData()).setFileType(fileType);
    }

    public void setFileSize(String fileSize) {
        ((FileBody) getBodyData()).setFileSize(fileSize);
    }

    public void setFileSecurityLevel(String fileSecurityLevel) {
        ((FileBody) getBodyData()).setFileSecurityLevel(fileSecurityLevel);
    }

    public void setDataPacketCount(String dataPacketCount) {
        ((FileBody) getBodyData()).setDataPacketCount(dataPacketCount);
    }

    public void setDataPacketCurrent(String dataPacketCurrent) {
        ((FileBody) getBodyData()).setDataPacketCurrent(dataPacketCurrent);
    }

    public void setContent(String content) {
        ((FileBody) getBodyData()).setContent(content);
    }

    /**
     * The keys are written by hand in lowercase, such as "protocolvesion" and "encrytype", and the
     * value under "data" is whatever the superclass toString returns.
     */
    @Override
    public String toString()
    {
        return new StringBuffer("{")
                .append("\"protocolvesion\":\"").append(getProtocolVesion()).append("\",")
                .append("\"encrytype\":\"").append(getCipherType().value()).append("\",")
                .append("\"data\":").append(super.toString())
                .append("}").toString();
    }

    /**
     * The inner class is non-static, so each body keeps a reference to the FileDataParam that
     * created it.
     */
    class FileBody extends BodyData
    {
        private static final long serialVersionUID = -6435302000906704490L;

        /**
         * Every field starts as an empty string, so a field that is never set is read back as ""
         * rather than null.
         */
        String guid = "";

        String compressType = "";

        String moduleCode = "";

        String fileType = "";

        String fileSize = "";

        String fileSecurityLevel = "";

        String dataPacketCount = "";

        String dataPacketCurrent = "";

        String content = "";

        public String getGuid() {
            return guid;
        }

        public void setGuid(String guid) {
            this.guid = guid;
        }

        @JsonProperty("compresstype")
        public String getCompressType() {
            return compressType;
        }

        public void setCompressType(String compressType) {
            this.compressType = compressType;
        }

        @JsonProperty("modulecode")
        public String getModuleCode() {
            return moduleCode;
        }

        public void setModuleCode(String moduleCode) {
            this.moduleCode = moduleCode;
        }

        @JsonProperty("filetype")
        public String getFileType() {
            return fileType;
        }

        public void setFileType(String fileType) {
            this.fileType = fileType;
        }

        @JsonProperty("filesize")
        public String getFileSize() {
            return fileSize;
        }

        public void setFileSize(String fileSize) {
            this.fileSize = fileSize;
        }

        @JsonProperty("fileseculevel")
        public String getFileSecurityLevel() {
            return fileSecurityLevel;
        }

        public void setFileSecurityLevel(String fileSecurityLevel) {
            this.fileSecurityLevel = fileSecurityLevel;
        }

        @JsonProperty("datapacketcount")
        public String getDataPacketCount() {
            return dataPacketCount;
        }

        public void setDataPacketCount(String dataPacketCount) {
            this.dataPacketCount = dataPacketCount;
        }

        @JsonProperty("datapacketcurrent")
        public String getDataPacketCurrent() {
            return dataPacketCurrent;
        }

        public void setDataPacketCurrent(String dataPacketCurrent) {
            this.dataPacketCurrent = dataPacketCurrent;
        }

        /**
         * Content and guid carry no annotation, so Jackson's default bean naming gives them the
         * keys "content" and "guid".
         */
        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }
}
