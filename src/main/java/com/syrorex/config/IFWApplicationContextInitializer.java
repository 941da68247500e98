/*
 * Loads properties-format configuration from a Nacos config server and places it ahead of every
 * other property source in the Spring environment. Both hooks, the context initializer and the
 * environment post-processor, call initEnvironment. That method does nothing unless bootstrap
 * loading is enabled and the composite source is not already present. It then has
 * acquireConfigContent fetch the text of each configured data id. Each text is parsed into its own
 * property source inside one composite, and the composite is added first.
 */
package com.syrorex.config;

import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.exception.NacosException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.env.CompositePropertySource;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.env.PropertySource;

/**
 * @description:context initializer
 */

public class IFWApplicationContextInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext>,
        EnvironmentPostProcessor,
        Ordered {

    public static final int DEFAULT_ORDER = 0;

    /**
     * Because both hooks may run against the same environment, the presence of a source with this
     * name is what stops a second load.
     */
    public final static String PROPERTY_SOURCE_NAME = "configCenterComposite";

    public void initialize(ConfigurableApplicationContext applicationContext) {
        ConfigurableEnvironment env = applicationContext.getEnvironment();
        initEnvironment(env);
    }

    private void initEnvironment(ConfigurableEnvironment env) {
        String enable = env.getProperty("nacos.config.bootstrap.enable");
        // Only the exact lowercase string "true" enables loading, so a missing value or "TRUE"
        // skips it.
        if (enable == null || !StringUtils.equals("true", enable)) {
            return;
        }
        // 避免重复加载
        if (env.getPropertySources().contains(PROPERTY_SOURCE_NAME)) {
            return;
        }
        // 创建新的PropertySource
        CompositePropertySource compositePs = new CompositePropertySource(PROPERTY_SOURCE_NAME);

        // Can throw on an unsupported type or when no data id is set. On an empty result nothing
        // is added, so a later call through the other hook tries again.
        List<String> configContentList = acquireConfigContent(env);
        if (configContentList.isEmpty()) {
            return;
        }

        for (String configContent : configContentList) {
            Properties properties = new Properties();
            try {
                properties.load(new StringReader(configContent));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // Names come from the current count, so the first source is configCenter0, the next
            // configCenter1, and so on. A key found in an earlier source wins, and that order
            // follows the set's iteration order.
            PropertySource<Map<String, Object>> propertySource = new PropertiesPropertySource("configCenter" + compositePs.getPropertySources().size(), properties);
            compositePs.addPropertySource(propertySource);
        }
        // addFirst gives these values precedence over application files, system properties and
        // environment variables.
        env.getPropertySources().addFirst(compositePs);
    }

    @Override
    public int getOrder() {
        // Integer.MIN_VALUE is the highest precedence in Spring's ordering, so this runs before
        // other ordered initializers and post-processors.
        return Integer.MIN_VALUE;
    }

    private List<String> acquireConfigContent(ConfigurableEnvironment env) {
        String dataId = env.getProperty("nacos.config.data-id");
        String dataIds = env.getProperty("nacos.config.data-ids");
        String group = env.getProperty("nacos.config.group");
        String type = env.getProperty("nacos.config.type");
        String serverAddr = env.getProperty("nacos.config.serverAddr");
        String namespace = env.getProperty("nacos.config.namespace");

        // A null type is also rejected, so nacos.config.type=properties is required whenever
        // loading is enabled.
        if (!"properties".equals(type)) {
            throw new IllegalArgumentException("Not support type. Supported type include [properties].");
        }

        // The set merges both properties and drops duplicates: data-ids "a, b" plus data-id "b"
        // give {a, b}.
        Set<String> dataIdList = new HashSet<>();
        if (StringUtils.isNotBlank(dataIds)) {
            //多个dataId用逗号分隔
            for (String item : dataIds.split(",")) {
                if (!StringUtils.isBlank(item)) {
                    dataIdList.add(item.trim());
                }
            }
        }
        if (StringUtils.isNotBlank(dataId)) {
            for (String item : dataId.split(",")) {
                if (!StringUtils.isBlank(item)) {
                    dataIdList.add(item.trim());
                }
            }
        }

        if (dataIdList.isEmpty()) {
            throw new IllegalArgumentException("data-id or data-ids must be set.");
        }

        String accessKey = null;
        String secretKey = null;
        String userName = null;
        String password = null;

        Properties properties = new Properties();

        // Client settings are passed only when non-blank, so a blank value is never sent as an
        // empty setting.
        if(StringUtils.isNotBlank(serverAddr)){
            properties.put("serverAddr", serverAddr);
        }
        if(StringUtils.isNotBlank(namespace)) {
            properties.put("namespace", namespace);
        }

        if(StringUtils.isNotBlank(accessKey = env.getProperty("nacos.config.access-key"))){
            properties.put("accessKey", accessKey);
        }
        if(StringUtils.isNotBlank(secretKey = env.getProperty("nacos.config.secret-key"))){
            properties.put("secretKey", secretKey);
        }
        if(StringUtils.isNotBlank(userName = env.getProperty("nacos.config.username"))){
            properties.put("username", userName);
        }
        if(StringUtils.isNotBlank(password = env.getProperty("nacos.config.password"))){
            properties.put("password", password);
        }

        try {
            List<String> configList = new ArrayList<>();
            for (String dataIdItem : dataIdList) {
                // Each data id gets a fresh client that is shut down after its single read. Every
                // read uses the same group and a 5000 ms timeout, and blank content is dropped.
                ConfigService configService = NacosFactory.createConfigService(properties);
                String content = configService.getConfig(dataIdItem, group, 5000L);
                configService.shutDown();
                if (StringUtils.isNotBlank(content)){
                    configList.add(content);
                }
            }
            return configList;
        } catch (NacosException e) {
            // Wrapping in an unchecked exception lets a failed fetch abort startup.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        initEnvironment(environment);
    }

}
