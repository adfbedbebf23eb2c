// Stand-in for Chaquopy's com.chaquo.python.Python, which no registry serves. It runs the app's
// own Python modules (src/main/python) in one long-lived real python3 process, so that a server
// that a module starts keeps running. The process ends when this JVM ends (its stdin closes).
// Settings: -Dpython.executable (default /usr/bin/python3, which has Debian's Flask) and
// -Dpython.path (default src/main/python).
package com.chaquo.python;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Python {
    // Answers one JSON request a line on the saved stdout; the modules' own prints go to stderr.
    private static final String DRIVER = String.join("\n",
            "import importlib, json, os, sys",
            "sys.path.insert(0, sys.argv[1])",
            "out = os.fdopen(os.dup(1), 'w')",
            "sys.stdout = sys.stderr",
            "objects = {}",
            "def keep(value):",
            "    objects[id(value)] = value",
            "    return {'id': id(value)}",
            "def arg(value):",
            "    return objects[value['$ref']] if isinstance(value, dict) and '$ref' in value else value",
            "for line in sys.stdin:",
            "    request = json.loads(line)",
            "    try:",
            "        if request['op'] == 'import':",
            "            reply = keep(importlib.import_module(request['name']))",
            "        elif request['op'] == 'call':",
            "            target = getattr(objects[request['id']], request['name'])",
            "            reply = keep(target(*[arg(a) for a in request['args']]))",
            "        else:",
            "            reply = {'str': str(objects[request['id']])}",
            "    except BaseException as error:",
            "        reply = {'error': '%s: %s' % (type(error).__name__, error)}",
            "    out.write(json.dumps(reply) + '\\n')",
            "    out.flush()",
            "os._exit(0)");

    private static Python instance;
    private Process process;
    private Writer requests;
    private BufferedReader replies;

    private Python() {
    }

    /**
     * Creates the instance on first call, unlike Chaquopy, whose getInstance throws
     * IllegalStateException until Python.start has run.
     */
    public static synchronized Python getInstance() {
        if (instance == null) {
            instance = new Python();
        }
        return instance;
    }

    public PyObject getModule(String name) {
        return new PyObject(this, send("import", 0L, name, new Object[0]).optLong("id"));
    }

    /**
     * A Python exception reaches Java as IllegalStateException with the text "Type: message",
     * where Chaquopy throws PyException.
     */
    synchronized JSONObject send(String op, long id, String name, Object[] args) {
        try {
            JSONArray values = new JSONArray();
            for (Object arg : args) {
                values.put(arg instanceof PyObject ? new JSONObject().put("$ref", ((PyObject) arg).id) : arg == null ? JSONObject.NULL : arg);
            }
            JSONObject request = new JSONObject().put("op", op).put("id", id).put("name", name).put("args", values);
            if (process == null || !process.isAlive()) {
                String executable = System.getProperty("python.executable", "/usr/bin/python3");
                String path = new File(System.getProperty("python.path", "src/main/python")).getAbsolutePath();
                process = new ProcessBuilder(executable, "-c", DRIVER, path)
                        .redirectError(ProcessBuilder.Redirect.INHERIT)
                        .start();
                requests = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
                replies = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            }
            requests.write(request.toString() + "\n");
            requests.flush();
            String line = replies.readLine();
            if (line == null) {
                throw new IllegalStateException("python3 exited");
            }
            JSONObject reply = new JSONObject(line);
            if (reply.has("error")) {
                throw new IllegalStateException(reply.getString("error"));
            }
            return reply;
        } catch (IOException | org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
