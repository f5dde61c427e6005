/*
 * Axis client locator that creates stubs for one user-management web service port. The endpoint
 * address and WSDD port name are mutable fields read when each stub is built, so setters affect
 * only stubs created afterwards. Callers pick a stub by interface type or by port name, and
 * endpoint addresses can be changed only for the one known port name.
 */
package branobex.connector.sapportal.soap;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.Remote;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.EngineConfiguration;
import org.apache.axis.client.Service;
import org.apache.axis.client.Stub;

public class UMWebServiceServiceLocator extends Service implements UMWebServiceService {

    public UMWebServiceServiceLocator() {
    }


    public UMWebServiceServiceLocator(EngineConfiguration config) {
        super(config);
    }

    public UMWebServiceServiceLocator(String wsdlLoc, QName sName) throws ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for UMWebService
    private String UMWebService_address = "http://sapportal.example:50000//irj/servlet/prt/soap/UMWebService?style=rpc_enc";

    public String getUMWebServiceAddress() {
        return UMWebService_address;
    }

    // The WSDD service name defaults to the port name.
    private String UMWebServiceWSDDServiceName = "UMWebService";

    public String getUMWebServiceWSDDServiceName() {
        return UMWebServiceWSDDServiceName;
    }

    public void setUMWebServiceWSDDServiceName(String name) {
        UMWebServiceWSDDServiceName = name;
    }

    /**
     * The stored address is parsed on every call, so an invalid address set earlier surfaces here
     * as a ServiceException wrapping the MalformedURLException.
     */
    public UMWebService_PortType getUMWebService() throws ServiceException {
       URL endpoint;
        try {
            endpoint = new URL(UMWebService_address);
        }
        catch (MalformedURLException e) {
            throw new ServiceException(e);
        }
        return getUMWebService(endpoint);
    }

    /**
     * If the stub constructor throws AxisFault, this returns null instead of throwing, so a caller
     * sees null rather than an exception.
     */
    public UMWebService_PortType getUMWebService(URL portAddress) throws ServiceException {
        try {
            UMWebServiceBindingStub _stub = new UMWebServiceBindingStub(portAddress, this);
            // Stubs carry the current WSDD service name as their port name, so renaming it affects
            // only stubs built after the change.
            _stub.setPortName(getUMWebServiceWSDDServiceName());
            return _stub;
        }
        catch (AxisFault e) {
            return null;
        }
    }

    public void setUMWebServiceEndpointAddress(String address) {
        UMWebService_address = address;
    }


    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public Remote getPort(Class serviceEndpointInterface) throws ServiceException {
        // Matches the port interface itself or any subtype; failures from parsing the address or
        // building the stub are caught as Throwable and rethrown wrapped in ServiceException.
        try {
            if (UMWebService_PortType.class.isAssignableFrom(serviceEndpointInterface)) {
                UMWebServiceBindingStub _stub = new UMWebServiceBindingStub(new URL(UMWebService_address), this);
                _stub.setPortName(getUMWebServiceWSDDServiceName());
                return _stub;
            }
        }
        catch (java.lang.Throwable t) {
            throw new ServiceException(t);
        }
        // Reached when the requested interface is not assignable to the port type, so no stub was
        // created.
        throw new ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public Remote getPort(QName portName, Class serviceEndpointInterface) throws ServiceException {
        // A null port name falls back to lookup by interface alone.
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        String inputPortName = portName.getLocalPart();
        // Only the local part is compared, so the namespace is ignored and
        // serviceEndpointInterface is not checked on this path.
        if ("UMWebService".equals(inputPortName)) {
            return getUMWebService();
        }
        else  {
        	// For any other name, the interface lookup either throws or returns a binding stub, so
        	// the cast holds; that stub is then renamed to the requested QName.
        	Remote _stub = getPort(serviceEndpointInterface);
            ((Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public QName getServiceName() {
        return new QName("prt:service:com.sapportals.portal.prt.webservice.usermanagement.UMWebService", "UMWebServiceService");
    }

    /**
     * Built lazily on the first getPorts call and then reused; it holds a single QName for the one
     * port.
     */
    private HashSet ports = null;

    public Iterator getPorts() {
        if (ports == null) {
            ports = new HashSet();
            ports.add(new QName("prt:service:com.sapportals.portal.prt.webservice.usermanagement.UMWebService", "UMWebService"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(String portName, String address) throws ServiceException {

// The name must match exactly; any other value, including null, leads to the exception.
if ("UMWebService".equals(portName)) {
            setUMWebServiceEndpointAddress(address);
        }
        else
{ // Unknown Port Name
            throw new ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
        }
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(QName portName, String address) throws ServiceException {
        // Drops the namespace and delegates on the local part, so any QName whose local part
        // matches is accepted.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
