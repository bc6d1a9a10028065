/*
 * Holds a service whose namespace() returns the Routes.NAMESPACE constant.
 */
package com.example.routes;

import com.example.routes.namespaces.Routes;

public class RoutesService {

    public String namespace() {
        return Routes.NAMESPACE;
    }
}
