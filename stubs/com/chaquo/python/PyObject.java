// Stand-in for Chaquopy's com.chaquo.python.PyObject (see Python.java): a handle on an object
// that lives in the stand-in's python3 process.
package com.chaquo.python;

public final class PyObject {
    private final Python python;
    final long id;

    PyObject(Python python, long id) {
        this.python = python;
        this.id = id;
    }

    public PyObject callAttr(String name, Object... args) {
        return new PyObject(python, python.send("call", id, name, args).optLong("id"));
    }

    @Override
    public String toString() {
        return python.send("str", id, null, new Object[0]).optString("str");
    }
}
