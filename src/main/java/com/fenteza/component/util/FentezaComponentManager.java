package com.fenteza.component.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.avalon.framework.activity.Disposable;
import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.component.DefaultComponentManager;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.avalon.framework.container.ContainerUtil;
import org.apache.avalon.framework.context.DefaultContext;
import org.apache.avalon.framework.logger.Log4JLogger;

/**
 * Container for the components listed in an XML file:
 * &lt;components&gt;&lt;component role="..." class="..."&gt;its configuration&lt;/component&gt;&lt;/components&gt;.
 * Components are created in file order, so a component may look up those listed before it.
 */
public class FentezaComponentManager extends DefaultComponentManager implements Initializable, Disposable {

    protected String m_strConfigFile;
    protected List m_oComponents = new ArrayList();

    public FentezaComponentManager(String configFile) {
        m_strConfigFile = configFile;
    }

    /**
     * Creates each component and takes it through enableLogging, contextualize, compose,
     * configure and initialize, as far as it implements them.
     */
    public void initialize() throws Exception {
        Configuration configuration = new DefaultConfigurationBuilder().buildFromFile(m_strConfigFile);
        DefaultContext context = new DefaultContext();
        // The context is empty and read-only, so components cannot store values in it.
        context.makeReadOnly();
        Configuration[] oComponentConf = configuration.getChildren("component");
        for (int i = 0; i < oComponentConf.length; i++) {
            String strRole = oComponentConf[i].getAttribute("role");
            // The class needs a public no-argument constructor.
            Object component = Class.forName(oComponentConf[i].getAttribute("class")).newInstance();
            ContainerUtil.enableLogging(component, new Log4JLogger(org.apache.log4j.Logger.getLogger(strRole)));
            ContainerUtil.contextualize(component, context);
            // Passes this manager, which holds only the components registered so far.
            ContainerUtil.compose(component, this);
            ContainerUtil.configure(component, oComponentConf[i]);
            ContainerUtil.initialize(component);
            // Registered only after initialize returns, so a component cannot look itself up while
            // it is set up. A class that is not a Component fails here with a ClassCastException.
            put(strRole, (Component) component);
            m_oComponents.add(component);
        }
    }

    /**
     * Disposes the components in the reverse order of their creation.
     */
    public void dispose() {
        // Reverse order lets a component still use the components it looked up while it disposes.
        for (int i = m_oComponents.size() - 1; i >= 0; i--) {
            ContainerUtil.dispose(m_oComponents.get(i));
        }
        m_oComponents.clear();
    }
}
