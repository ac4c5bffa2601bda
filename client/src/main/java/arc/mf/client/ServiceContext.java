/*
 * Holds optional free-text information about a request; toString returns the same text.
 */
package arc.mf.client;

public class ServiceContext {
    
    private String _info;
    
    public ServiceContext(String info) {
        _info = info;
    }
    
    public String information() {
        return _info;
    }
    
    @Override
    public String toString() {
        return information();
    }
}
