package arc.mf.client.xhr;

public class AjaxRequestFactory {

    /**
     * crossDomain is true for requests to another origin, such as the local agent.
     */
    public static AjaxRequest create(boolean crossDomain) {
        return new AjaxRequest(crossDomain);
    }
}
