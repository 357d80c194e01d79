/*
 * Example callback that prints the app.properties text on one line whenever it is reloaded.
 */
package com.ai.aif.amber.example;

import com.ai.aif.amber.anno.AmberUpdate;
import com.ai.aif.amber.core.intf.IAmbUpListener;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * <p>Title: 示例: 打印 app.properties 的内容 </p>
 */
@AmberUpdate("app.properties")
public class AppConfigPrinter implements IAmbUpListener {

    @Override
    public void reload(InputStream ins) {
        try {
            // Trailing newlines are trimmed and inner ones become "; ", so
            // app.name=demo\napp.owner=dev\n prints as app.name=demo; app.owner=dev. Read errors
            // are printed, not rethrown.
            System.out.println("[example] app.properties 重新加载: "
                    + IOUtils.toString(ins, "utf-8").trim().replace("\n", "; "));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
