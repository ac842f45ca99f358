/*
 * Parses one updater-script line that holds an apply_patch_check call. It keeps the first three
 * quoted strings inside the parentheses as file path, source hash and target hash.
 * FirmwareVerifier creates one parser per package and reads the getters after each successful
 * parse. The fields hold the values of the last parse, so a parse that fails partway can leave the
 * path updated but the hashes from an earlier line.
 */
package com.quatelix.ota.custmor.base;

class PatchCheckParser {

    final FirmwareVerifier verifier;
    private String appPath;
    private String srcHash;
    private String destHash;

    PatchCheckParser(FirmwareVerifier verifier) {
        this.verifier = verifier;
    }

    public String getAppPath() {
        return this.appPath;
    }

    public String getDestHash() {
        return this.destHash;
    }

    public String getSrcHash() {
        return this.srcHash;
    }

    // Reads the three quoted arguments (path, source hash, target hash) of an apply_patch_check call
    public boolean parseApplyCheck(String content) {
        boolean parsed = false;
        String func = "apply_patch_check";
        String partition = "EMMC";
        // Returns false at once when the function name is absent, leaving the fields unchanged.
        int start = content.indexOf(func);
        if (start < 0) {
            return false;
        }

        content.indexOf(partition);
        // Cutting off the text after the function name makes every later index relative to the
        // remaining text.
        content = content.substring(start + func.length());
        start = content.indexOf("(");
        int end = content.indexOf(")");
        if (start < 0 || end < 0) {
            parsed = false;
        } else {
            int start1;
            int quote;
            // Each step trims the text past what was just read and finds the closing parenthesis
            // again, so a quote that lies beyond ')' stops the parse. For
            // apply_patch_check("/system/app/A.apk", "ab12", "cd34") the fields become
            // /system/app/A.apk, ab12 and cd34.
            content = content.substring(start + 1);
            end = content.indexOf(")");
            start = content.indexOf("\"");
            if (start < 0 || start > end) {
                parsed = false;
            } else {
                quote = start;
                content = content.substring(start + 1);
                start = content.indexOf("\"");
                if (start < 0 || quote > end) {
                    parsed = false;
                } else {
                    // The path is the text between the first pair of quotes.
                    this.appPath = content.substring(0, start);
                    content = content.substring(start + 1);
                    start = content.indexOf(")");
                    start1 = content.indexOf("\"");
                    if (start1 < 0 || start1 > start) {
                        parsed = false;
                    } else {
                        quote = start1;
                        content = content.substring(start1 + 1);
                        start1 = content.indexOf("\"");
                        if (start1 < 0 || quote > start) {
                            parsed = false;
                        } else {
                            this.srcHash = content.substring(0, start1);
                            content = content.substring(start1 + 1);
                            start = content.indexOf(")");
                            start1 = content.indexOf("\"");
                            if (start1 < 0 || start1 > start) {
                                parsed = false;
                            } else {
                                quote = start1;
                                content = content.substring(start1 + 1);
                                start1 = content.indexOf("\"");
                                if (start1 < 0 || quote > start) {
                                    parsed = false;
                                } else {
                                    this.destHash = content.substring(0, start1);
                                    // True only when all three quoted values were found; a call
                                    // with two arguments returns false.
                                    parsed = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return parsed;
    }
}
