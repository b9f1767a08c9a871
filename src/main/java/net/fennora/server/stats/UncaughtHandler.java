/*
 * On an uncaught exception, builds a report with the exception text and the stack frames. It posts
 * the report synchronously on the crashing thread through reportError, writes the result to the
 * action log and then hands the exception to the handler that was installed before. The report
 * shape is {"context":{"errors":[{"data":{name, detail, error_level}}]}}.
 */
package net.fennora.server.stats;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class UncaughtHandler implements Thread.UncaughtExceptionHandler {
    final InfoManager infoManager;

    UncaughtHandler(InfoManager infoManager) {
        this.infoManager = infoManager;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            String errorName = e.toString();
            StringBuffer detailStr = new StringBuffer();
            detailStr.append("Exception in thread '" + t.getName() + "'" + e + " at ");
            StackTraceElement[] ste = e.getStackTrace();
            // One line is added per frame, as Class.method(File:line).
            for (StackTraceElement s : ste) {
                String className = s.getClassName();
                String fileName = s.getFileName();
                int lineNum = s.getLineNumber();
                detailStr.append(className + "." + s.getMethodName() + "(" + fileName + ":" + lineNum + ")" + "\n");
            }
            JSONObject top = new JSONObject();
            JSONObject first = new JSONObject();
            JSONArray errorArray = new JSONArray();
            JSONObject second = new JSONObject();
            JSONObject last = new JSONObject();
            try {
                first.put("name", errorName);
                first.put("detail", detailStr);
                // Every report uses severity level 1.
                first.put("error_level", infoManager.severityInfo);
                top.put("data", first);
                errorArray.put(top);
                second.put("errors", errorArray);
                last.put("context", second);

                boolean ret = infoManager.reportError(last);
                if (ret) {
                    infoManager.writeActionLog(last.toString(), true);
                } else {
                    infoManager.writeActionLog(last.toString(), false);
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // Runs outside both try blocks, so the previous handler still gets the exception when
        // building or sending the report throws an Exception.
        infoManager.defaultExceptionHandler.uncaughtException(t, e);
    }
}
