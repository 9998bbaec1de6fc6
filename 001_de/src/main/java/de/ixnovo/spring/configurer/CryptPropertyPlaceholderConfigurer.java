package de.ixnovo.spring.configurer;

import de.ixnovo.Basics.B2Parameter;

import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

/**
 * Ersetzt die Platzhalter ${...} der Spring-Konfiguration. Mit setInitFromParameters(true) stehen
 * die Parameter des Programms (B2Parameter, aus der gegebenenfalls verschlüsselten Konfigurationsdatei
 * und den Aufrufparametern) zur Verfügung; sie haben Vorrang vor den übrigen Quellen.
 */
public class CryptPropertyPlaceholderConfigurer extends PropertySourcesPlaceholderConfigurer {

    private boolean initFromParameters;

    public boolean isInitFromParameters() {
        return initFromParameters;
    }

    public void setInitFromParameters(boolean initFromParameters) {
        this.initFromParameters = initFromParameters;
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        // The properties have to be set before the super call, because that call builds the
        // placeholder sources from them. Local override lets the program parameters win over
        // environment and system values.
        if (initFromParameters) {
            Properties properties = new Properties();
            // nur Zeichenketten sind Platzhalterwerte (B2Parameter hält auch Objekte)
            B2Parameter.getInstance().getProperties().forEach((k, v) -> {
                if (k instanceof String && v instanceof String) {
                    properties.setProperty((String) k, (String) v);
                }
            });
            setProperties(properties);
            setLocalOverride(true);
        }
        // When initFromParameters is false, only the regular property sources resolve
        // placeholders.
        super.postProcessBeanFactory(beanFactory);
    }

}
