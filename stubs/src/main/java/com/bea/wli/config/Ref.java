/*
 * Stand-in for Oracle Service Bus's reference to a configured resource: a type id (ProxyService,
 * BusinessService, FLOW, ...) and a path of names (project, folders, resource name).
 */
package com.bea.wli.config;

import java.util.Arrays;

public class Ref {
    private final String typeId;
    private final String[] names;

    private Ref(String typeId, String[] names) {
        this.typeId = typeId;
        this.names = names.clone();
    }

    public static Ref makeRef(String typeId, String[] names) {
        return new Ref(typeId, names);
    }

    /** the names of a full path "project/folder/name" */
    public static String[] getNames(String fullName) {
        return fullName.split("/");
    }

    public String getTypeId() {
        return typeId;
    }

    public String getProjectName() {
        return names[0];
    }

    public String getLocalName() {
        return names[names.length - 1];
    }

    public String getFullName() {
        return String.join("/", names);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Ref && typeId.equals(((Ref) o).typeId) && Arrays.equals(names, ((Ref) o).names);
    }

    @Override
    public int hashCode() {
        return typeId.hashCode() * 31 + Arrays.hashCode(names);
    }

    @Override
    public String toString() {
        return typeId + ":" + getFullName();
    }
}
