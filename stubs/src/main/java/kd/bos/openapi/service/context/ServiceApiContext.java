// Stand-in for the kd.bos host platform: present while a call comes in through the open API.
package kd.bos.openapi.service.context;

public class ServiceApiContext {
    private static ServiceApiContext context;

    public static ServiceApiContext getContext() {
        return context;
    }

    public static void setContext(ServiceApiContext apiContext) {
        context = apiContext;
    }
}
