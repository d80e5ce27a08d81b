package com.bradetec.mx.config.tools;

import com.bradetec.mx.config.ConfigServerUtility;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IConfigType;
import com.bradetec.mx.config.util.ConfigHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class GenerateBean extends ConfigServerUtility
{
    private class LocalInnerClass
    {
        public String m_name;
        public String m_type;
        public IAttributeDescription m_desc;

        public LocalInnerClass(String name, String type, IAttributeDescription desc)
        {
            m_name = name;
            m_type = type;
            m_desc = desc;
        }
    }

    private class GenerateArg
    {
        String m_type      = null;
        String m_cVersion  = null;
        String m_pVersion  = null;
        private String m_name      = null;
        private String m_className = null;
        boolean m_private  = false;
        boolean m_template = false;

        public void validate() throws Exception
        {
            if (m_type == null)
            {
                throw new Exception("'type' is not specified");
            }

            if (m_cVersion == null)
            {
                throw new Exception("'cVersion' is not specified");
            }

            if (m_pVersion == null)
            {
                throw new Exception("'pVersion' is not specified");
            }

            if (m_name == null)
            {
                throw new Exception("'name' is not specified");
            }

            if (m_className == null)
            {
                throw new Exception("'className' is not specified");
            }
        }

        public void setName(String name)
        {
            m_name = name;

            StringBuffer b = new StringBuffer();
            StringTokenizer t = new StringTokenizer(name, " _");

            while(t.hasMoreTokens() == true)
            {
                String token = t.nextToken();

                if (Character.isUpperCase(token.charAt(0)) == true)
                {
                    b.append(token);
                }
                else 
                {
                    b.append(Character.toUpperCase(token.charAt(0)));
                    b.append(token.substring(1));
                }
            }
            m_className = b.toString();
        }

        public String getName()
        {
            return m_name;
        }

        public String getClassName()
        {
            return m_className;
        }

    }

    private static final String DEFAULT_URL      = "localhost";

    private static final String DEFAULT_USER     = "Administrator";
    private static final String DEFAULT_PASSWORD = "Administrator";
    private static final String DEFAULT_DOMAIN   = "Domain1";
    private static final String DEFAULT_PACKAGE  = "com.bradetec.mf.mgmtapi.config";
    private static final String DEFAULT_PREFIX   = "MF";

    private String              m_url            = DEFAULT_URL;

    private String              m_user           = DEFAULT_USER;
    private String              m_password       = DEFAULT_PASSWORD;
    private String              m_domain         = DEFAULT_DOMAIN;
    private String              m_facPrefix      = DEFAULT_PREFIX;
    private String              m_package        = DEFAULT_PACKAGE;

    private String              m_output         = null;

    private boolean             m_impl           = false;
    private boolean             m_factory        = false;

    private PrintWriter         m_acWriter       = null;
    private PrintWriter         m_aiWriter       = null;
    private PrintWriter         m_ciWriter       = null;
    private PrintWriter         m_ucWriter       = null;
    private PrintWriter         m_uiWriter       = null;
    private PrintWriter         m_fiWriter       = null;

    private ArrayList           m_innerClasses   = new ArrayList();
    private Set                 m_writtenConstants = new HashSet();

    private ArrayList           m_argList        = new ArrayList();

    static Class attributeListClass  = null;
    static Class attributeMapClass   = null;
    static Class stringClass         = null;
    static Class integerClass        = null;
    static Class booleanClass        = null;
    static Class longClass           = null;
    static Class bigDecimalClass     = null;
    static Class byteArrayClass      = null;
    static Class configElementClass  = null;

    public GenerateBean(String[] args) throws Exception
    {
        try
        {
            parseArgs(args);
        }
        catch(Exception e)
        {
            printUsage();
            throw e;
        }

        System.out.println("ConfigBean Generator");
        System.out.println();
        System.out.println("Output   : "+m_output);
        System.out.println("Package  : "+m_package);
        if (m_facPrefix != null)
        {
            System.out.println("Factory  : "+m_facPrefix+"MgmtBeanFactory");
        }
        System.out.println("Generate : "+(m_impl ? "Interfaces & Implementation" : "Interfaces ONLY"));
        System.out.println();
        System.out.println("Connection (Broker URL="+m_url+", User="+m_user+", Password=****, Domain="+m_domain+")");
        System.out.println();
        connect(m_domain, m_url, m_user, m_password, false);
    }

    public void generate() throws Exception
    {
        if (m_factory == true)
        {
            String fiFileName = m_output+File.separator+"gen"+File.separator+"Abstract"+m_facPrefix+"MgmtBeanFactory.java";

            m_fiWriter = new PrintWriter(new FileWriter(fiFileName));

            generateFactoryInterface();
        }

        for(int i = 0; i < m_argList.size(); i++)
        {
            generate((GenerateArg)m_argList.get(i));

            m_innerClasses.clear();
            m_writtenConstants.clear();

        }

        if (m_factory == true)
        {
            println(m_fiWriter, "}");

            closeWriter(m_fiWriter);

            if (m_impl == true)
            {
                String factoryFile = m_output+File.separator+m_facPrefix+"MgmtBeanFactory.java";
                PrintWriter factWriter = new PrintWriter(new FileWriter(factoryFile));

                generateFactoryClass(factWriter);

                closeWriter(factWriter);
            }
        }
    }

    public void generate(GenerateArg arg) throws Exception
    {
        System.out.print(arg.getName()+" ("+arg.m_type+", cV="+arg.m_cVersion+", pV="+arg.m_pVersion);
        if (arg.m_template == true)
        {
            System.out.print(", Template");
        }
        if (arg.m_private == true)
        {
            System.out.print(", Private");
        }

        System.out.println(")");

        String uiFileName = m_output+File.separator+"I"+arg.getClassName()+"Bean.java";
        String ucFileName = m_output+File.separator+"impl"+File.separator+arg.getClassName()+"Bean.java";
        String aiFileName = m_output+File.separator+"gen"+File.separator+"IAbstract"+arg.getClassName()+"Bean.java";
        String acFileName = m_output+File.separator+"gen"+File.separator+"impl"+File.separator+"Abstract"+arg.getClassName()+"Bean.java";
        String ciFileName = m_output+File.separator+"constants"+File.separator+"I"+arg.getClassName()+"Constants.java";

        m_aiWriter = new PrintWriter(new FileWriter(aiFileName));
        m_acWriter = new PrintWriter(new FileWriter(acFileName));
        m_ciWriter = new PrintWriter(new FileWriter(ciFileName));

        if (m_impl == true)
        {
            m_ucWriter = new PrintWriter(new FileWriter(ucFileName));
            m_uiWriter = new PrintWriter(new FileWriter(uiFileName));
        }

        IConfigType configType = getConfigServer().loadConfigType(arg.m_type, arg.m_cVersion);

        if (configType == null)
        {
            throw new Exception("Failed to load config type "+arg.m_type+" "+arg.m_cVersion);
        }

        generateClass(arg, configType);
        generateConstants(arg, configType);

        if ((m_factory == true) && (m_fiWriter != null))
        {
            generateDomain(arg, configType, m_fiWriter);
        }

        closeWriter(m_acWriter);
        closeWriter(m_aiWriter);
        closeWriter(m_ciWriter);
        closeWriter(m_ucWriter);
        closeWriter(m_uiWriter);
    }

    // -----------------------------------------------------------------------
    private void generateClass(GenerateArg arg, IConfigType configType) throws Exception
    {
        printCopywrite(m_aiWriter);

        println(m_aiWriter, "package "+m_package+".gen;");
        println(m_aiWriter);
        println(m_aiWriter, "import com.bradetec.ma.mgmtapi.config.*;");
        println(m_aiWriter, "import "+m_package+".*;");
        println(m_aiWriter);
        println(m_aiWriter, "/**");
        println(m_aiWriter, " * Configuration Bean representing a '"+arg.getName()+"'");
        if (arg.getClassName().equals("GenericComponent") == true)
        {
            println(m_aiWriter, " * @deprecated");
        }
        println(m_aiWriter, " */");
        println(m_aiWriter, "public interface IAbstract"+arg.getClassName()+"Bean extends IMgmtBeanBase");
        println(m_aiWriter, "{");

        if (m_uiWriter != null)
        {
            printCopywrite(m_uiWriter);

            println(m_uiWriter, "package "+m_package+";");
            println(m_uiWriter);
            println(m_uiWriter, "import "+m_package+".gen.*;");
            println(m_uiWriter);
            println(m_uiWriter, "/**");
            println(m_uiWriter, " * Configuration Bean representing a '"+arg.getName()+"'");
            if (arg.getClassName().equals("GenericComponent") == true)
            {
                println(m_uiWriter, " * @deprecated");
            }
            println(m_uiWriter, " */");
            println(m_uiWriter, "public interface I"+arg.getClassName()+"Bean extends IAbstract"+arg.getClassName()+"Bean");
            println(m_uiWriter, "{");
        }

        printCopywrite(m_acWriter);

        println(m_acWriter, "package "+m_package+".gen.impl;");
        println(m_acWriter);
        println(m_acWriter, "import com.bradetec.ma.mgmtapi.config.*;");
        println(m_acWriter, "import com.bradetec.ma.mgmtapi.config.impl.*;");
        println(m_acWriter, "import "+m_package+".*;");
        println(m_acWriter, "import "+m_package+".impl.*;");
        println(m_acWriter, "import "+m_package+".constants.*;");
        println(m_acWriter, "import "+m_package+".gen.*;");
        println(m_acWriter);
        println(m_acWriter, "public abstract class Abstract"+arg.getClassName()+"Bean");
        println(m_acWriter, "extends MgmtBeanBase implements I"+arg.getClassName()+"Constants, I"+arg.getClassName()+"Bean");
        println(m_acWriter, "{");
        println(m_acWriter, "    public Abstract"+arg.getClassName()+"Bean(MgmtBeanFactory factory)");
        println(m_acWriter, "    {");
        println(m_acWriter, "        super(factory);");
        println(m_acWriter, "    }");        

        if (m_ucWriter != null)
        {
            printCopywrite(m_ucWriter);

            println(m_ucWriter, "package "+m_package+".impl;");
            println(m_ucWriter);
            println(m_ucWriter, "import com.bradetec.ma.mgmtapi.config.*;");
            println(m_ucWriter, "import "+m_package+".gen.impl.*;");
            println(m_ucWriter, "import "+m_package+".*;");
            println(m_ucWriter);
            println(m_ucWriter, "public class "+arg.getClassName()+"Bean");
            println(m_ucWriter, "extends Abstract"+arg.getClassName()+"Bean implements I"+arg.getClassName()+"Bean");
            println(m_ucWriter, "{");
            println(m_ucWriter, "    public "+arg.getClassName()+"Bean(MgmtBeanFactory factory)");
            println(m_ucWriter, "    {");
            println(m_ucWriter, "        super(factory);");
            println(m_ucWriter, "    }");            
        }

        int indent = 1;

        // Generate an attribute for each in IConfigType
        for(String name : (Set<String>)configType.getAttributeDescriptionNames())
        {
            IAttributeDescription desc = configType.getAttributeDescription(name);

            generateAttribute(arg.getClassName(), indent, name, desc);
        }

        // Check for any local (nested) class that may have to be implemented; the generated ones
        // stay in the list, so that addInnerClass does not queue them again
        for(int i = 0; i < m_innerClasses.size(); i++)
        {
            LocalInnerClass lIC = (LocalInnerClass)m_innerClasses.get(i);

            generateInnerClass(arg.getClassName(), indent, lIC.m_name, lIC.m_type, lIC.m_desc);
        }

        println(m_aiWriter, "}");
        println(m_acWriter, "}");

        if (m_uiWriter != null)
        {
            println(m_uiWriter, "}");
        }

        if (m_ucWriter != null)
        {
            println(m_ucWriter, "}");
        }

    }

    private void generateConstants(GenerateArg arg, IConfigType configType) throws Exception
    {
        printCopywrite(m_ciWriter);

        println(m_ciWriter, "/**");
        println(m_ciWriter, " * This generated file contains all constants for the configuration type");
        println(m_ciWriter, " * "+arg.m_type + " (v"+arg.m_cVersion+")");
        println(m_ciWriter, " * This file is automatically generated. Do not edit manually.");
        if (arg.getClassName().equals("GenericComponent") == true)
        {
            println(m_ciWriter, " * @deprecated");
        }
        println(m_ciWriter, " */");
        println(m_ciWriter, "package "+m_package+".constants;");
        println(m_ciWriter);
        println(m_ciWriter, "public interface I"+arg.getClassName()+"Constants");
        println(m_ciWriter, "{");
        println(m_ciWriter, 1, "public static final String DS_TYPE      = \""+arg.m_type+"\";");
        println(m_ciWriter, 1, "public static final String DS_C_VERSION = \""+arg.m_cVersion+"\";");
        println(m_ciWriter, 1, "public static final String DS_P_VERSION = \""+arg.m_pVersion+"\";");
        println(m_ciWriter);

        for(String name : (Set<String>)configType.getAttributeDescriptionNames())
        {
            IAttributeDescription desc = configType.getAttributeDescription(name);

            generateAttributeNameConstant(name, desc);
        }

        println(m_ciWriter, "}");
    }

    private void generateDomain(GenerateArg arg, IConfigType configType, PrintWriter pW) throws Exception
    {
        // register the bean type
        println(pW, 1, "// -----------------------------------------------------------------------");
        println(pW, 1, "// Domain methods for "+arg.getClassName()+"Bean");
        println(pW, 1, "//");
        println(pW, 1, "private void register"+arg.getClassName()+"Bean()");
        println(pW, 1, "{");
        println(pW, 1, "    HashMap map = new HashMap();");
        println(pW);
        println(pW, 1, "    map.put(IMgmtBeanBase.TYPE_PROPERTY,      "+arg.getClassName()+"Bean.DS_TYPE);");
        println(pW, 1, "    map.put(IMgmtBeanBase.C_VERSION_PROPERTY, "+arg.getClassName()+"Bean.DS_C_VERSION);");
        println(pW, 1, "    map.put(IMgmtBeanBase.P_VERSION_PROPERTY, "+arg.getClassName()+"Bean.DS_P_VERSION);");
        println(pW, 1, "    map.put(IMgmtBeanBase.CLASS_PROPERTY,     "+arg.getClassName()+"Bean.class);");
        println(pW, 1, "    map.put(IMgmtBeanBase.TEMPLATE_PROPERTY,  "+booleanObjectString(arg.m_template)+");");
        println(pW);
        println(pW, 1, "    registerBean(map);");
        println(pW, 1, "}");
        println(pW);

        if (arg.m_private == false)
        {
            println(pW, 1, "/**");
            println(pW, 1, " * Get the names of all beans of type I"+arg.getClassName());
            println(pW, 1, " * @return an array of bean names");
            if (arg.getClassName().equals("GenericComponent") == true)
            {
                println(pW, 1, " * @deprecated");
            }
            println(pW, 1, " */");
            println(pW, 1, "public List get"+arg.getClassName()+"BeanNames() throws MgmtException");
            println(pW, 1, "{");
            println(pW, 1, "    return listConfigElements("+arg.getClassName()+"Bean.DS_TYPE);");
            println(pW, 1, "}");
            println(pW);

            // method to get a named bean
            println(pW, 1, "/**");
            println(pW, 1, " * Get the '"+arg.getName()+"' bean with the specified name");
            println(pW, 1, " * @param name The name of the bean");
            println(pW, 1, " * @return a bean of type I"+arg.getClassName());
            if (arg.getClassName().equals("GenericComponent") == true)
            {
                println(pW, 1, " * @deprecated");
            }
            println(pW, 1, " */");
            println(pW, 1, "public I"+arg.getClassName()+"Bean get"+arg.getClassName()+"Bean(String name) throws MgmtException");
            println(pW, 1, "{");
            println(pW, 1, "    "+arg.getClassName()+"Bean bean = new "+arg.getClassName()+"Bean(this);");
            println(pW);
            println(pW, 1, "    bean.loadBean(name, "+arg.getClassName()+"Bean.DS_TYPE);");
            println(pW);
            println(pW, 1, "    return bean;");
            println(pW, 1, "}");
            println(pW);

            // method to create a named bean
            println(pW, 1, "/**");
            println(pW, 1, " * Create a "+arg.getName()+" bean with the specified name");
            println(pW, 1, " * @param name the name of the new bean");
            println(pW, 1, " * @return a new "+arg.getName()+" bean");
            if (arg.getClassName().equals("GenericComponent") == true)
            {
                println(pW, 1, " * @deprecated");
            }
            println(pW, 1, " */");
            println(pW, 1, "public I"+arg.getClassName()+"Bean create"+arg.getClassName()+"Bean(String name) throws MgmtException");
            println(pW, 1, "{");
            println(pW, 1, "    "+arg.getClassName()+"Bean bean = new "+arg.getClassName()+"Bean(this);");
            println(pW);
            println(pW, 1, "    bean.createBean(name, "+arg.getClassName()+"Bean.DS_TYPE, "+arg.getClassName()+"Bean.DS_C_VERSION, "+arg.getClassName()+"Bean.DS_P_VERSION);");
            println(pW);
            println(pW, 1, "    return bean;");
            println(pW, 1, "}");
            println(pW);

            // method to save a bean
            println(pW, 1, "/**");
            println(pW, 1, " * Save the specified "+arg.getName()+" bean");
            println(pW, 1, " * @param bean the "+arg.getName()+" bean to save");
            if (arg.getClassName().equals("GenericComponent") == true)
            {
                println(pW, 1, " * @deprecated");
            }
            println(pW, 1, " */");
            println(pW, 1, "public void save"+arg.getClassName()+"Bean(I"+arg.getClassName()+"Bean bean) throws MgmtException");
            println(pW, 1, "{");
            println(pW, 1, "    saveBean(bean);");
            println(pW, 1, "}");
            println(pW);

            // method to delete a bean
            println(pW, 1, "/**");
            println(pW, 1, " * Delete the specified "+arg.getName()+" bean");
            println(pW, 1, " * @param bean the "+arg.getName()+" bean to delete");
            if (arg.getClassName().equals("GenericComponent") == true)
            {
                println(pW, 1, " * @deprecated");
            }
            println(pW, 1, " */");
            println(pW, 1, "public void delete"+arg.getClassName()+"Bean(I"+arg.getClassName()+"Bean bean) throws MgmtException");
            println(pW, 1, "{");
            println(pW, 1, "    deleteBean(bean);");
            println(pW, 1, "}");
        }

        println(pW);
    }

    // -----------------------------------------------------------------------
    private void generateInnerClassNameConstants(String beanName, String className, IAttributeDescription desc) throws Exception
    {
        // emit constants for the attributes of the inner class
        Set set = desc.getAttributeDescriptionNames();

        if (set.size() > 0)
        {
            println(m_ciWriter);
            println(m_ciWriter, 1, "// "+beanName+" attribute set/list constants and defaults");
        }

        for(String name : (Set<String>)set)
        {
            generateAttributeNameConstant(name, desc.getAttributeDescription(name));
        }

        if (set.size() > 0)
        {
            println(m_ciWriter);
        }
    }

    private void generateInnerClass(String beanName, int indent, String name, String className, IAttributeDescription desc) throws Exception
    {
        boolean unenumMap = false;
        boolean list      = false;

        if (desc.getProperty("mx.config.unenumMap") != null)
        {
            unenumMap = true;
        }

        if (desc.getType() == ((attributeListClass == null) ?
                (attributeListClass = loadClass("com.bradetec.mx.config.IAttributeList")) : attributeListClass))
        {
            list = true;
        }

        // Generate the Interface
        println(m_aiWriter);
        if (m_uiWriter != null)
        {
            println(m_uiWriter);
        }
        if (unenumMap == true)
        {
            println(m_aiWriter, indent, "/**");
            println(m_aiWriter, indent, " * Inner class representing "+className);
            println(m_aiWriter, indent, " * This inner class contains inner data items that are keyed off");
            println(m_aiWriter, indent, " * a name. This class extends IMgmtMapBase");
            println(m_aiWriter, indent, " */");
            println(m_aiWriter, indent, "public interface IAbstract"+className+" extends IMgmtMapBase");

            if (m_uiWriter != null)
            {
                println(m_uiWriter, indent, "/**");
                println(m_uiWriter, indent, " * Inner class representing "+className);
                println(m_uiWriter, indent, " * This inner class contains inner data items that are keyed off");
                println(m_uiWriter, indent, " * a name. This class extends IAbstract"+className);
                println(m_uiWriter, indent, " */");
                println(m_uiWriter, indent, "public interface I"+className+" extends IAbstract"+className);
            }
        }
        else if (list == true)
        {
            println(m_aiWriter, indent, "/**");
            println(m_aiWriter, indent, " * Inner class representing "+className);
            println(m_aiWriter, indent, " * This inner class contains inner data items that have a zero based");
            println(m_aiWriter, indent, " * index. This class extends IMgmtListBase");
            println(m_aiWriter, indent, " */");
            println(m_aiWriter, indent, "public interface IAbstract"+className+" extends IMgmtListBase");

            if (m_uiWriter != null)
            {
                println(m_uiWriter, indent, "/**");
                println(m_uiWriter, indent, " * Inner class representing "+className);
                println(m_uiWriter, indent, " * This inner class contains inner data items that have a zero based");
                println(m_uiWriter, indent, " * index. This class extends IAbstract"+className);
                println(m_uiWriter, indent, " */");
                println(m_uiWriter, indent, "public interface I"+className+" extends IAbstract"+className);
            }
        }
        else
        {
            println(m_aiWriter, indent, "/**");
            println(m_aiWriter, indent, " * Inner class representing "+className);
            println(m_aiWriter, indent, " * This class extends IMgmtListBase");
            println(m_aiWriter, indent, " */");
            println(m_aiWriter, indent, "public interface IAbstract"+className+" extends IMgmtSubBeanBase");

            if (m_uiWriter != null)
            {
                println(m_uiWriter, indent, "/**");
                println(m_uiWriter, indent, " * Inner class representing "+className);
                println(m_uiWriter, indent, " * This class extends IAbstract"+className);
                println(m_uiWriter, indent, " */");
                println(m_uiWriter, indent, "public interface I"+className+" extends IAbstract"+className);
            }
        }
        println(m_aiWriter, indent, "{");

        if (m_uiWriter != null)
        {
            println(m_uiWriter, indent, "{");
            println(m_uiWriter, indent, "}");
        }

        // Generate the Class
        println(m_acWriter);
        println(m_acWriter, indent, "public static class Abstract"+className);
        if (unenumMap == true)
        {
            println(m_acWriter, indent, "extends MgmtMapBase implements IAbstract"+className);
        }
        else if (list == true)
        {
            println(m_acWriter, indent, "extends MgmtListBase implements IAbstract"+className);
        }
        else
        {
            println(m_acWriter, indent, "extends MgmtSubBeanBase implements IAbstract"+className);
        }
        println(m_acWriter, indent, "{");
        println(m_acWriter, indent, "    public Abstract"+className+"(IMgmtBase parent, String name, boolean isNew)");
        println(m_acWriter, indent, "    throws MgmtException");
        println(m_acWriter, indent, "    {");
        println(m_acWriter, indent, "        super(parent, name, isNew);");
        println(m_acWriter, indent, "    }");

        if (m_ucWriter != null)
        {
            println(m_ucWriter);
            println(m_ucWriter, indent, "public static class "+className);
            if (unenumMap == true)
            {
                println(m_ucWriter, indent, "extends Abstract"+className+" implements I"+className);
            }
            else if (list == true)
            {
                println(m_ucWriter, indent, "extends Abstract"+className+" implements I"+className);
            }
            else
            {
                println(m_ucWriter, indent, "extends Abstract"+className+" implements I"+className);
            }
            println(m_ucWriter, indent, "{");
            println(m_ucWriter, indent, "    public "+className+"(IMgmtBase parent, String name, boolean isNew)");
            println(m_ucWriter, indent, "    throws MgmtException");
            println(m_ucWriter, indent, "    {");
            println(m_ucWriter, indent, "        super(parent, name, isNew);");
            println(m_ucWriter, indent, "    }");
            println(m_ucWriter, indent, "}");
        }

        Set set = desc.getAttributeDescriptionNames();

        for(String name2 : (Set<String>)set)
        {
            IAttributeDescription desc2 = desc.getAttributeDescription(name2);

            if (unenumMap == true)
            {
                generateUnenumMapAttribute(beanName, indent+1, name2, desc2);
            }
            else if (list == true)
            {
                generateListAttribute(beanName, indent+1, name2, desc2);
            }
            else
            {
                generateAttribute(beanName, indent+1, name2, desc2);
            }
        }

        println(m_aiWriter, indent, "}");
        println(m_acWriter, indent, "}");

    }

    // -----------------------------------------------------------------------
    private void generateAttributeNameConstant(String name, IAttributeDescription desc) throws Exception
    {
        if (name.startsWith("_GUI") == true)
        {
            return;
        }

        // generate attribute name constant
        String attrNameConst = "public static final String "+name.toUpperCase()+"_ATTR = "+ '"'+name+'"'+";";
        String defaultDef    = generateDefaultDefinition(name, desc);
        String fixedDef      = generateFixedDefinition(name, desc);

        if (m_writtenConstants.contains(attrNameConst) == true)
        {
            println(m_ciWriter, 1, "// "+attrNameConst);

            if (defaultDef != null)
            {
                println(m_ciWriter, 1, "// "+defaultDef);
            }

            if (fixedDef != null)
            {
                println(m_ciWriter, 1, "// "+fixedDef);
            }
        }
        else
        {
            println(m_ciWriter, 1, attrNameConst);

            if (defaultDef != null)
            {
                println(m_ciWriter, 1, defaultDef);
            }

            if (fixedDef != null)
            {
                println(m_ciWriter, 1, fixedDef);
            }

            m_writtenConstants.add(attrNameConst);

            generateEnumDefinition(1, name, desc);
        }

        if ((desc.getType() == ((attributeMapClass == null) ?
                (attributeMapClass = loadClass("com.bradetec.mx.config.IAttributeMap")) : attributeMapClass)) ||
            (desc.getType() == ((attributeListClass == null) ?
                (attributeListClass = loadClass("com.bradetec.mx.config.IAttributeList")) : attributeListClass)))
        {
            String stn = (String)desc.getProperty("mx.config.schemaTypeName");
            if (stn != null)
            {
                String className = ConfigHelper.generateName(stn);
                if (className == null)
                {
                    return;
                }

                LocalInnerClass localInnerClass = new LocalInnerClass(name, className, desc);
                generateInnerClassNameConstants(localInnerClass.m_name, localInnerClass.m_type, localInnerClass.m_desc);
            }
            else
            {
                throw new Exception("SCHEMA_TYPE_NAME not available for "+name);
            }
        }
    }

    // -----------------------------------------------------------------------
    private void generateAttribute(String beanName, int indent, String name, IAttributeDescription desc) throws Exception
    {
        String javaAttrName = ConfigHelper.generateName(name);
        String descType  = classToDescription(desc.getType());
        String valueType = classToType(desc.getType());

        // skip GUI-only and hidden attributes
        if ((name.startsWith("_GUI") == true) || (isHidden(desc) == true))
        {
            return;
        }

        if (desc.getType() == ((attributeMapClass == null) ?
                (attributeMapClass = loadClass("com.bradetec.mx.config.IAttributeMap")) : attributeMapClass))
        {
            generateMapAttribute(beanName, indent, name, javaAttrName, desc);
        }
        else if (desc.getType() == ((attributeListClass == null) ?
                        (attributeListClass = loadClass("com.bradetec.mx.config.IAttributeList")) : attributeListClass))
        {
            generateMapAttribute(beanName, indent, name, javaAttrName, desc);
        }
        else
        {
            if ((descType == null) || (valueType == null))
            {
                throw new Exception("Failed to generate code for Attribute "+name+" of type "+desc.getType().getName());
            }

            generateSimpleAttribute(indent, name, javaAttrName, desc, descType, valueType);
        }
    }

    // -----------------------------------------------------------------------
    private void generateSimpleAttribute(int indent, String name, String javaAttrName, IAttributeDescription desc,
        String descType, String valueType)
    {
        boolean optional = isOptional(desc);
        boolean settable = isSettable(desc);

        // Generate the Interface
        println(m_aiWriter);
        println(m_aiWriter, indent, "/**");
        println(m_aiWriter, indent, " * Get the attribute for "+name+" as a "+valueType+" value.");

        // add annotation
        String ano = (String)desc.getProperty("mx.config.schemaAnnotation");
        if (ano != null)
            printAnnotation(indent, ano);

        if (optional == true)
        {
            println(m_aiWriter, indent, " * This is an optional attribute and a MgmtException will be");
            println(m_aiWriter, indent, " * thrown if the attribute does not exist.");
        }
        println(m_aiWriter, indent, " * @return The "+valueType+" value for this attribute");
        println(m_aiWriter, indent, " * @throws MgmtException Thrown when this attribute doesn't exist or");
        println(m_aiWriter, indent, " * if there is some problem obtaining this attribute");
        println(m_aiWriter, indent, " */");
        println(m_aiWriter, indent, "public "+valueType+" get"+javaAttrName+"() throws MgmtException;");

        if (optional == true)
        {
            println(m_aiWriter);
            println(m_aiWriter, indent, "/**");
            println(m_aiWriter, indent, " * Get the attribute for "+name+" as a "+valueType+" value.");

            // add annotation
            if (ano != null)
                printAnnotation(indent, ano);

            println(m_aiWriter, indent, " * If the attribute doesn't exist then return the specified default value.");
            println(m_aiWriter, indent, " * @param defValue The default value to return if this attribute doesn't exist");
            println(m_aiWriter, indent, " * @return The "+valueType+" value for this attribute");
            println(m_aiWriter, indent, " * @throws MgmtException Thrown when this attribute doesn't exist or");
            println(m_aiWriter, indent, " * if there is some problem obtaining this attribute");
            println(m_aiWriter, indent, " */");
            println(m_aiWriter, indent, "public "+valueType+" get"+javaAttrName+"("+valueType+" defValue) throws MgmtException;");
        }

        if (settable == true)
        {
            println(m_aiWriter);
            println(m_aiWriter, indent, "/**");
            println(m_aiWriter, indent, " * Set the attribute for "+name+" to the specified "+valueType+" value.");

            // add annotation
            if (ano != null)
                printAnnotation(indent, ano);

            println(m_aiWriter, indent, " * @param value The "+valueType+" value for this attribute");
            println(m_aiWriter, indent, " * @throws MgmtException Thrown if there is some problem setting this attribute");
            println(m_aiWriter, indent, " */");
            println(m_aiWriter, indent, "public void set"+javaAttrName+"("+valueType+" value) throws MgmtException;");
        }

        println(m_aiWriter);
        println(m_aiWriter, indent, "/**");
        println(m_aiWriter, indent, " * Get the attribute metadata for "+name+".");

        // add annotation
        if (ano != null)
            printAnnotation(indent, ano);

        println(m_aiWriter, indent, " * @return The IMgmtAttributeMetaData value for this attribute");
        println(m_aiWriter, indent, " * @throws MgmtException Thrown when this attribute doesn't exist or");
        println(m_aiWriter, indent, " * if there is some problem obtaining this attribute's metadata");
        println(m_aiWriter, indent, " */");
        println(m_aiWriter, indent, "public IMgmtAttributeMetaData get"+javaAttrName+"MetaData() throws MgmtException;");

        // Generate the Class
        println(m_acWriter);
        println(m_acWriter, indent, "public "+valueType+" get"+javaAttrName+"() throws MgmtException");
        println(m_acWriter, indent, "{");
        println(m_acWriter, indent, "    return get"+descType+"Attribute("+name.toUpperCase()+"_ATTR);");
        println(m_acWriter, indent, "}");

        if (optional == true)
        {
            println(m_acWriter);
            println(m_acWriter, indent, "public "+valueType+" get"+javaAttrName+"("+valueType+" defValue) throws MgmtException");
            println(m_acWriter, indent, "{");
            println(m_acWriter, indent, "    try");
            println(m_acWriter, indent, "    {");
            println(m_acWriter, indent, "        return get"+descType+"Attribute("+name.toUpperCase()+"_ATTR);");
            println(m_acWriter, indent, "    }");
            println(m_acWriter, indent, "    catch(AttributeNotFoundException e)");
            println(m_acWriter, indent, "    {");
            println(m_acWriter, indent, "        return defValue;");
            println(m_acWriter, indent, "    }");
            println(m_acWriter, indent, "}");
        }

        if (settable == true)
        {
            println(m_acWriter);
            println(m_acWriter, indent, "public void set"+javaAttrName+"("+valueType+" value) throws MgmtException");
            println(m_acWriter, indent, "{");
            println(m_acWriter, indent, "    set"+descType+"Attribute("+name.toUpperCase()+"_ATTR, value);");
            println(m_acWriter, indent, "}");
        }

        println(m_acWriter);
        println(m_acWriter, indent, "public IMgmtAttributeMetaData get"+javaAttrName+"MetaData() throws MgmtException");
        println(m_acWriter, indent, "{");
        println(m_acWriter, indent, "    return getAttributeMetaData("+name.toUpperCase()+"_ATTR);");
        println(m_acWriter, indent, "}");
    }

    // -----------------------------------------------------------------------
    private void generateMapAttribute(String beanName, int indent, String name, String attrName, IAttributeDescription desc) throws Exception
    {
        String StringName = (String)desc.getProperty("mx.config.schemaTypeName");
        if (StringName == null)
        {
            throw new Exception("SCHEMA_TYPE_NAME not available for "+name);
        }

        String className = ConfigHelper.generateName(StringName);

        // Generate the Interface
        println(m_aiWriter);
        println(m_aiWriter, indent, "/**");
        println(m_aiWriter, indent, " * Get the attribute for "+name+".");

        // add annotation
        String ano = (String)desc.getProperty("mx.config.schemaAnnotation");
        if (ano != null)
            printAnnotation(indent, ano);

        println(m_aiWriter, indent, " * @return The I"+className+" value for this attribute");
        println(m_aiWriter, indent, " * @throws MgmtException Thrown when this attribute doesn't exist or");
        println(m_aiWriter, indent, " * if there is some problem obtaining this attribute");
        println(m_aiWriter, indent, " */");
        println(m_aiWriter, indent, "public I"+beanName+"Bean.I"+className+" get"+attrName+"() throws MgmtException;");

        if (isSettable(desc) == true)
        {
            println(m_aiWriter);
            println(m_aiWriter, indent, "/**");
            println(m_aiWriter, indent, " * Set the attribute for "+name+" to the specified I"+className+" value.");

            // add annotation
            ano = (String)desc.getProperty("mx.config.schemaAnnotation");
            if (ano != null)
                printAnnotation(indent, ano);

            println(m_aiWriter, indent, " * @param value The I"+className+" value for this attribute");
            println(m_aiWriter, indent, " * @throws MgmtException Thrown if there is some problem setting this attribute");
            println(m_aiWriter, indent, " */");
            println(m_aiWriter, indent, "public void set"+attrName+"(I"+beanName+"Bean.I"+className+" value) throws MgmtException;");

            println(m_aiWriter);
            println(m_aiWriter, indent, "/**");
            println(m_aiWriter, indent, " * Create an instance of an I"+className+" attribute. This new instance");
            println(m_aiWriter, indent, " * is not currently part of the configuration. Once it has been configured");
            println(m_aiWriter, indent, " * it should be set into the configuration using the set"+attrName+" method.");
            println(m_aiWriter, indent, " * @return The new I"+className+" bean");
            println(m_aiWriter, indent, " * @throws MgmtException Thrown if there is some problem creating this object");
            println(m_aiWriter, indent, " */");
            println(m_aiWriter, indent, "public I"+beanName+"Bean.I"+className+" create"+attrName+"() throws MgmtException;");
        }

        println(m_aiWriter);
        println(m_aiWriter, indent, "/**");
        println(m_aiWriter, indent, " * Get the attribute metadata for "+name+".");
        println(m_aiWriter, indent, " * @return The IMgmtAttributeMetaData value for this attribute");
        println(m_aiWriter, indent, " * @throws MgmtException Thrown when this attribute metadata doesn't exist or");
        println(m_aiWriter, indent, " * if there is some problem obtaining this attribute metadata");
        println(m_aiWriter, indent, " */");
        println(m_aiWriter, indent, "public IMgmtAttributeMetaData get"+attrName+"MetaData() throws MgmtException;");

        // Generate the Class
        println(m_acWriter);
        println(m_acWriter, indent, "public I"+beanName+"Bean.I"+className+" get"+attrName+"() throws MgmtException");
        println(m_acWriter, indent, "{");
        println(m_acWriter, indent, "    return new "+beanName+"Bean."+className+"(this, "+name.toUpperCase()+"_ATTR, false);");
        println(m_acWriter, indent, "}");

        if (isSettable(desc) == true)
        {
            println(m_acWriter);
            println(m_acWriter, indent, "public void set"+attrName+"(I"+beanName+"Bean.I"+className+" value) throws MgmtException");
            println(m_acWriter, indent, "{");
            println(m_acWriter, indent, "    super.setAttribute("+name.toUpperCase()+"_ATTR, value);");
            println(m_acWriter, indent, "}");

            println(m_acWriter);
            println(m_acWriter, indent, "public I"+beanName+"Bean.I"+className+" create"+attrName+"() throws MgmtException");
            println(m_acWriter, indent, "{");
            println(m_acWriter, indent, "    return new "+beanName+"Bean."+className+"(this, "+name.toUpperCase()+"_ATTR, true);");
            println(m_acWriter, indent, "}");
        }

        println(m_acWriter);
        println(m_acWriter, indent, "public IMgmtAttributeMetaData get"+attrName+"MetaData() throws MgmtException");
        println(m_acWriter, indent, "{");
        println(m_acWriter, indent, "    return getAttributeMetaData("+name.toUpperCase()+"_ATTR);");
        println(m_acWriter, indent, "}");

        addInnerClass(name, className, desc);
    }

    private void generateListAttribute(String beanName, int indent, String name, IAttributeDescription desc) throws Exception
    {
        String StringName = (String)desc.getProperty("mx.config.schemaTypeName");
        if (StringName == null)
        {
            throw new Exception("SCHEMA_TYPE_NAME not available for "+name);
        }

        String className = null;
        String valueClassName = null;

        // if simple type just use java types
        String simpleName = (String)desc.getProperty("mx.config.simpleTypeName");
        if (simpleName != null)
        {
            className = null;
            valueClassName = classToType(desc.getType());
        }
        else
        {
            className = ConfigHelper.generateName(StringName);
            valueClassName = "I"+beanName+"Bean.I"+className;
        }

        String singularName = ConfigHelper.generateName(name);

        // Generate the Interface
        println(m_aiWriter);
        println(m_aiWriter, indent, "/**");
        println(m_aiWriter, indent, " * Get the "+valueClassName+" atribute from the list at the");
        println(m_aiWriter, indent, " * specified index");
        println(m_aiWriter, indent, " * @param index The index of the "+singularName+" in the list.");
        println(m_aiWriter, indent, " * @return The "+valueClassName+" value for this attribute");
        println(m_aiWriter, indent, " * @throws MgmtException Thrown when this attribute doesn't exist or");
        println(m_aiWriter, indent, " * if there is some problem obtaining this attribute");
        println(m_aiWriter, indent, " */");
        println(m_aiWriter, indent, "public "+valueClassName+" get"+singularName+"(int index) throws MgmtException;");

        if (className != null)
        {
            println(m_aiWriter);
            println(m_aiWriter, indent, "/**");
            println(m_aiWriter, indent, " * Create an instance of an "+valueClassName+" attribute. This new instance");
            println(m_aiWriter, indent, " * is not currently part of the configuration. Once it has been configured");
            println(m_aiWriter, indent, " * it should be set into the configuration using either the add"+singularName);
            println(m_aiWriter, indent, " * or insert"+singularName+" methods");
            println(m_aiWriter, indent, " * @return The new "+valueClassName+" bean");
            println(m_aiWriter, indent, " * @throws MgmtException Thrown if there is some problem creating this object");
            println(m_aiWriter, indent, " */");
            println(m_aiWriter, indent, "public "+valueClassName+" create"+singularName+"() throws MgmtException;");
        }

        println(m_aiWriter);
        println(m_aiWriter, indent, "/**");
        println(m_aiWriter, indent, " * Add the new "+singularName+" of type "+valueClassName+" into this list at");
        println(m_aiWriter, indent, " * the end of the list");
        println(m_aiWriter, indent, " * @param value The "+valueClassName+" value to add to the list");
        println(m_aiWriter, indent, " * @throws MgmtException Thrown if there is some problem adding this item to the list");
        println(m_aiWriter, indent, " */");
        println(m_aiWriter, indent, "public void add"+singularName+"("+valueClassName+" value) throws MgmtException;");

        println(m_aiWriter);
        println(m_aiWriter, indent, "/**");
        println(m_aiWriter, indent, " * Insert the new "+singularName+" of type "+valueClassName+" into this list at");
        println(m_aiWriter, indent, " * the specified location");
        println(m_aiWriter, indent, " * @param index The location in the list to add the new item");
        println(m_aiWriter, indent, " * @param value The "+valueClassName+" value to add to the list");
        println(m_aiWriter, indent, " * @throws MgmtException Thrown if there is some problem inserting this item into the list");
        println(m_aiWriter, indent, " */");
        println(m_aiWriter, indent, "public void insert"+singularName+"(int index, "+valueClassName+" value) throws MgmtException;");

        println(m_aiWriter);
        println(m_aiWriter, indent, "/**");
        println(m_aiWriter, indent, " * Delete the item at the specified index from the list");
        println(m_aiWriter, indent, " * @param index The index of the item to delete");
        println(m_aiWriter, indent, " * @throws MgmtException Thrown if there is some problem deleting this item from the list");
        println(m_aiWriter, indent, " */");
        println(m_aiWriter, indent, "public void delete"+singularName+"(int index) throws MgmtException;");

        println(m_aiWriter);
        println(m_aiWriter, indent, "/**");
        println(m_aiWriter, indent, " * Get the attribute metadata for "+name+".");
        println(m_aiWriter, indent, " * @return The IMgmtAttributeMetaData value for this attribute");
        println(m_aiWriter, indent, " * @throws MgmtException Thrown when this attribute metadata doesn't exist or");
        println(m_aiWriter, indent, " * if there is some problem obtaining this attribute metadata");
        println(m_aiWriter, indent, " */");
        println(m_aiWriter, indent, "public IMgmtAttributeMetaData get"+singularName+"MetaData() throws MgmtException;");

        // Generate the Class
        println(m_acWriter);
        println(m_acWriter, indent, "public "+valueClassName+" get"+singularName+"(int index) throws MgmtException");
        println(m_acWriter, indent, "{");

        if (className == null)
        {
            println(m_acWriter, indent, "    return ("+valueClassName+")super.getAttribute(Integer.toString(index));");
        }
        else
        {
            println(m_acWriter, indent, "    return new "+beanName+"Bean."+className+"(this, Integer.toString(index), false);");
        }
        println(m_acWriter, indent, "}");

        if (className != null)
        {
            println(m_acWriter);
            println(m_acWriter, indent, "public "+valueClassName+" create"+singularName+"() throws MgmtException");
            println(m_acWriter, indent, "{");
            println(m_acWriter, indent, "    return new "+beanName+"Bean."+className+"(this, "+name.toUpperCase()+"_ATTR, true);");
            println(m_acWriter, indent, "}");
        }

        println(m_acWriter);
        println(m_acWriter, indent, "public void add"+singularName+"("+valueClassName+" value) throws MgmtException");
        println(m_acWriter, indent, "{");
        println(m_acWriter, indent, "    super.add(value);");
        println(m_acWriter, indent, "}");

        println(m_acWriter);
        println(m_acWriter, indent, "public void insert"+singularName+"(int index, "+valueClassName+" value) throws MgmtException");
        println(m_acWriter, indent, "{");
        println(m_acWriter, indent, "    super.insert(index, value);");
        println(m_acWriter, indent, "}");

        println(m_acWriter);
        println(m_acWriter, indent, "public void delete"+singularName+"(int index) throws MgmtException");
        println(m_acWriter, indent, "{");
        println(m_acWriter, indent, "    super.delete(index);");
        println(m_acWriter, indent, "}");

        println(m_acWriter);
        println(m_acWriter, indent, "public IMgmtAttributeMetaData get"+singularName+"MetaData() throws MgmtException");
        println(m_acWriter, indent, "{");
        println(m_acWriter, indent, "    return getAttributeMetaData("+name.toUpperCase()+"_ATTR);");
        println(m_acWriter, indent, "}");

        addInnerClass(name, className, desc);
    }

    private void generateUnenumMapAttribute(String beanName, int indent, String name, IAttributeDescription desc) throws Exception
    {
        String StringName = (String)desc.getProperty("mx.config.schemaTypeName");
        if (StringName == null)
        {
            throw new Exception("SCHEMA_TYPE_NAME not available for "+name);
        }

        String className = null;
        String valueClassName = null;

        // if simple type just use java types
        String simpleName = (String)desc.getProperty("mx.config.simpleTypeName");
        if (simpleName != null)
        {
            className = null;
            valueClassName = classToType(desc.getType());
        }
        else
        {
            className = ConfigHelper.generateName(StringName);
            valueClassName = "I"+beanName+"Bean.I"+className;
        }

        String singularName = ConfigHelper.generateName(name);

        // Generate the Interface
        println(m_aiWriter);
        println(m_aiWriter, indent, "/**");
        println(m_aiWriter, indent, " * Get the "+valueClassName+" atribute from the map with the specified key name");
        println(m_aiWriter, indent, " * @param name The key name for this "+singularName+" within the Map");
        println(m_aiWriter, indent, " * @return The "+valueClassName+" value for this attribute");
        println(m_aiWriter, indent, " * @throws MgmtException Thrown when this attribute doesn't exist or");
        println(m_aiWriter, indent, " * if there is some problem obtaining this attribute");
        println(m_aiWriter, indent, " */");
        println(m_aiWriter, indent, "public "+valueClassName+" get"+singularName+"(String name) throws MgmtException;");

        if (className != null)
        {
            println(m_aiWriter);
            println(m_aiWriter, indent, "/**");
            println(m_aiWriter, indent, " * Create an instance of an "+valueClassName+" attribute. This new instance");
            println(m_aiWriter, indent, " * is not currently part of the configuration. Once it has been configured");
            println(m_aiWriter, indent, " * it should be set into the configuration using either the add"+singularName);
            println(m_aiWriter, indent, " * or insert"+singularName+" methods");
            println(m_aiWriter, indent, " * @return The new "+valueClassName+" bean");
            println(m_aiWriter, indent, " * @throws MgmtException Thrown if there is some problem creating this object");
            println(m_aiWriter, indent, " */");
            println(m_aiWriter, indent, "public "+valueClassName+" create"+singularName+"() throws MgmtException;");
        }

        println(m_aiWriter);
        println(m_aiWriter, indent, "/**");
        println(m_aiWriter, indent, " * Add the new "+singularName+" of type "+valueClassName+" into this map keyed");
        println(m_aiWriter, indent, " * off the specified key name");
        println(m_aiWriter, indent, " * @param name The key name for this "+singularName+" in the map");
        println(m_aiWriter, indent, " * @param value The "+valueClassName+" value to add to the map");
        println(m_aiWriter, indent, " * @throws MgmtException Thrown if there is some problem adding this item to the map");
        println(m_aiWriter, indent, " */");
        println(m_aiWriter, indent, "public void add"+singularName+"(String name, "+valueClassName+" value) throws MgmtException;");

        println(m_aiWriter);
        println(m_aiWriter, indent, "/**");
        println(m_aiWriter, indent, " * Delete the item with the specified name from this map");
        println(m_aiWriter, indent, " * @param name The key name for the item in the map");
        println(m_aiWriter, indent, " * @throws MgmtException Thrown if there is some problem deleting this item from the map");
        println(m_aiWriter, indent, " */");
        println(m_aiWriter, indent, "public void delete"+singularName+"(String name) throws MgmtException;");

        println(m_aiWriter);
        println(m_aiWriter, indent, "/**");
        println(m_aiWriter, indent, " * Get the attribute metadata for "+name+".");
        println(m_aiWriter, indent, " * @return The IMgmtAttributeMetaData value for this attribute");
        println(m_aiWriter, indent, " * @throws MgmtException Thrown when this attribute metadata doesn't exist or");
        println(m_aiWriter, indent, " * if there is some problem obtaining this attribute metadata");
        println(m_aiWriter, indent, " */");
        println(m_aiWriter, indent, "public IMgmtAttributeMetaData get"+singularName+"MetaData() throws MgmtException;");

        // Generate the Class
        println(m_acWriter);
        println(m_acWriter, indent, "public "+valueClassName+" get"+singularName+"(String name) throws MgmtException");
        println(m_acWriter, indent, "{");

        if (className == null)
        {
            println(m_acWriter, indent, "    return ("+valueClassName+")super.getAttribute(name);");
        }
        else
        {
            println(m_acWriter, indent, "    return new "+beanName+"Bean."+className+"(this, name, false);");
        }
        println(m_acWriter, indent, "}");

        if (className != null)
        {
            println(m_acWriter);
            println(m_acWriter, indent, "public "+valueClassName+" create"+singularName+"() throws MgmtException");
            println(m_acWriter, indent, "{");
            println(m_acWriter, indent, "    return new "+beanName+"Bean."+className+"(this, "+name.toUpperCase()+"_ATTR, true);");
            println(m_acWriter, indent, "}");
        }

        println(m_acWriter);
        println(m_acWriter, indent, "public void add"+singularName+"(String name, "+valueClassName+" value) throws MgmtException");
        println(m_acWriter, indent, "{");
        println(m_acWriter, indent, "    super.add(name, value);");
        println(m_acWriter, indent, "}");

        println(m_acWriter);
        println(m_acWriter, indent, "public void delete"+singularName+"(String name) throws MgmtException");
        println(m_acWriter, indent, "{");
        println(m_acWriter, indent, "    super.delete(name);");
        println(m_acWriter, indent, "}");

        println(m_acWriter);
        println(m_acWriter, indent, "public IMgmtAttributeMetaData get"+singularName+"MetaData() throws MgmtException");
        println(m_acWriter, indent, "{");
        println(m_acWriter, indent, "    return getAttributeMetaData("+name.toUpperCase()+"_ATTR);");
        println(m_acWriter, indent, "}");

        addInnerClass(name, className, desc);
    }

    private String generateDefaultDefinition(String name, IAttributeDescription desc) throws Exception
    {
        Object defaultO = getDefaultValue(desc);
        if (defaultO == null)
        {
            return null;
        }

        StringBuffer b = new StringBuffer("public static final ");
        b.append(classToType(defaultO.getClass()));
        b.append(" ");
        b.append(name.toUpperCase());
        b.append("_DEFAULT = ");
        if (defaultO instanceof String)
        {
            b.append('"');
            b.append(defaultO.toString());
            b.append('"');
        }
        else if (defaultO instanceof BigDecimal)
        {
            b.append("new java.math.BigDecimal(");
            b.append(defaultO.toString());
            b.append(")");
        }
        else
        {
            b.append(defaultO.toString());
        }
        b.append(';');

        return b.toString();
    }

    private String generateFixedDefinition(String name, IAttributeDescription desc) throws Exception
    {
        Object fixedO = getFixedValue(desc);
        if (fixedO == null)
        {
            return null;
        }

        StringBuffer b = new StringBuffer("public static final ");
        b.append(classToType(fixedO.getClass()));
        b.append(" ");
        b.append(name.toUpperCase());
        b.append("_FIXED = ");
        if (fixedO instanceof String)
        {
            b.append('"');
            b.append(fixedO.toString());
            b.append('"');
        }
        else if (fixedO instanceof BigDecimal)
        {
            b.append("new java.math.BigDecimal(");
            b.append(fixedO.toString());
            b.append(")");
        }
        else
        {
            b.append(fixedO.toString());
        }
        b.append(';');

        return b.toString();
    }

    private void generateEnumDefinition(int indent, String name, IAttributeDescription desc) throws Exception
    {
        Object enumO = desc.getProperty("mx.config.enumeration");
        if ((enumO != null) && (enumO instanceof IAttributeList))
        {
            IAttributeList list = (IAttributeList)enumO;

            for(int i = 0; i < list.size(); i++)
            {
                String s = (String)list.getAttribute(i);
                String nameConst = "public static final String "+name.toUpperCase()+"_"+convertSpaces(s)+" = \""+s+"\";";

                println(m_ciWriter, indent, nameConst);
            }
        }
    }

    private String convertSpaces(String s)
    {
        return s.replace('.', '_').replace(' ', '_');
    }

    // -----------------------------------------------------------------------
    private void generateFactoryInterface() throws Exception
    {
        printCopywrite(m_fiWriter);

        println(m_fiWriter, "package "+m_package+".gen;");
        println(m_fiWriter);
        println(m_fiWriter, "import java.util.*;");
        println(m_fiWriter, "import com.bradetec.ma.mgmtapi.config.*;");
        println(m_fiWriter, "import "+m_package+".*;");
        println(m_fiWriter, "import "+m_package+".impl.*;");
        println(m_fiWriter);
        println(m_fiWriter, "public class Abstract"+m_facPrefix+"MgmtBeanFactory extends MgmtBeanFactory");
        println(m_fiWriter, "{");
        println(m_fiWriter, "    public Abstract"+m_facPrefix+"MgmtBeanFactory()");
        println(m_fiWriter, "    {");
        println(m_fiWriter, "        super();");
        println(m_fiWriter);

        for(int i = 0; i < m_argList.size(); i++)
        {
            GenerateArg arg = (GenerateArg)m_argList.get(i);
            println(m_fiWriter, "        register"+arg.getClassName()+"Bean();");
        }

        println(m_fiWriter, "    }");
        println(m_fiWriter);
    }

    private void generateFactoryClass(PrintWriter pW) throws Exception
    {
        printCopywrite(pW);

        println(pW, "package "+m_package+";");
        println(pW);
        println(pW, "import com.bradetec.ma.mgmtapi.config.*;");
        println(pW, "import "+m_package+".gen.*;");
        println(pW);
        println(pW, "public class "+m_facPrefix+"MgmtBeanFactory extends Abstract"+m_facPrefix+"MgmtBeanFactory");
        println(pW, "{");
        println(pW, "    public "+m_facPrefix+"MgmtBeanFactory()");
        println(pW, "    {");
        println(pW, "        super();");
        println(pW, "    }");
        println(pW, "}");
    }

    // -----------------------------------------------------------------------
    private String classToDescription(Class type) throws Exception
    {
        if (type == ((stringClass == null) ?
                (stringClass = loadClass("java.lang.String")) : stringClass))
        {
            return "String";
        }
        else if (type == ((integerClass == null) ?
                (integerClass = loadClass("java.lang.Integer")) : integerClass))
        {
            return "Integer";
        }
        else if (type == ((booleanClass == null) ?
                (booleanClass = loadClass("java.lang.Boolean")) : booleanClass))
        {
            return "Boolean";
        }
        else if (type == ((longClass == null) ?
                (longClass = loadClass("java.lang.Long")) : longClass))
        {
            return "Long";
        }
        else if (type == ((bigDecimalClass == null) ?
                (bigDecimalClass = loadClass("java.math.BigDecimal")) : bigDecimalClass))
        {
            return "BigDecimal";
        }
        else if (type == ((byteArrayClass == null) ?
                (byteArrayClass = loadClass("[B")) : byteArrayClass))
        {
            return "ByteArray";
        }
        else if (type == ((configElementClass == null) ?
                (configElementClass = loadClass("com.bradetec.mx.config.IConfigElement")) : configElementClass))
        {
            return "Reference";
        }
        else
        {
            return null;
        }
    }

    // -----------------------------------------------------------------------
    private String classToType(Class type) throws Exception
    {
        if (type == ((stringClass == null) ?
                (stringClass = loadClass("java.lang.String")) : stringClass))
        {
            return "String";
        }
        else if (type == ((integerClass == null) ?
                (integerClass = loadClass("java.lang.Integer")) : integerClass))
        {
            return "int";
        }
        else if (type == ((booleanClass == null) ?
                (booleanClass = loadClass("java.lang.Boolean")) : booleanClass))
        {
            return "boolean";
        }
        else if (type == ((longClass == null) ?
                (longClass = loadClass("java.lang.Long")) : longClass))
        {
            return "long";
        }
        else if (type == ((bigDecimalClass == null) ?
                (bigDecimalClass = loadClass("java.math.BigDecimal")) : bigDecimalClass))
        {
            return "java.math.BigDecimal";
        }
        else if (type == ((byteArrayClass == null) ?
                (byteArrayClass = loadClass("[B")) : byteArrayClass))
        {
            return "byte[]";
        }
        else if (type == ((configElementClass == null) ?
                (configElementClass = loadClass("com.bradetec.mx.config.IConfigElement")) : configElementClass))
        {
            return "IMgmtBeanBase";
        }
        else
        {
            return null;
        }
    }

    // -----------------------------------------------------------------------
    private void addInnerClass(String name, String className, IAttributeDescription desc) 
    {
        if (className == null)
        {
            return;
        }

        for(int i = 0; i < m_innerClasses.size(); i++)
        {
            LocalInnerClass lIC = (LocalInnerClass)m_innerClasses.get(i);

            if (lIC.m_type.equals(className) == true)
            {
                return;
            }
        }

        m_innerClasses.add(new LocalInnerClass(name, className, desc));
    }

    // -----------------------------------------------------------------------
    private void println(PrintWriter writer)
    {
        writer.println();
    }

    private void println(PrintWriter writer, String string)
    {
        writer.println(string);
    }

    private void println(PrintWriter writer, int indent, String string)
    {
        for(int i = 0; i < indent; i++)
        {
            writer.print("    ");
        }

        writer.println(string);
    }

    private void printCopywrite(PrintWriter writer)
    {
        writer.println("/**");
        writer.println(" * Copyright (c) 2003 Northwind Labs Ltd. All Rights Reserved.");
        writer.println(" *");
        writer.println(" * This software is the confidential and proprietary information of Northwind");
        writer.println(" * Labs Ltd. (Confidential Information).  You shall not");
        writer.println(" * disclose such Confidential Information and shall use it only in");
        writer.println(" * accordance with the terms of the license agreement you entered into");
        writer.println(" * with Northwind Labs.");
        writer.println(" *");
        writer.println(" * NORTHWIND LABS MAKES NO REPRESENTATIONS OR WARRANTIES ABOUT THE SUITABILITY OF THE");
        writer.println(" * SOFTWARE, EITHER EXPRESS OR IMPLIED, INCLUDING BUT NOT LIMITED TO THE");
        writer.println(" * IMPLIED WARRANTIES OF MERCHANTABILITY, FITNESS FOR A PARTICULAR");
        writer.println(" * PURPOSE, OR NON-INFRINGEMENT. NORTHWIND LABS SHALL NOT BE LIABLE FOR ANY DAMAGES");
        writer.println(" * SUFFERED BY LICENSEE AS A RESULT OF USING, MODIFYING OR DISTRIBUTING");
        writer.println(" * THIS SOFTWARE OR ITS DERIVATIVES.");
        writer.println(" *");
        writer.println(" * CopyrightVersion 1.0");
        writer.println(" */");
        writer.println();
    }

    // -----------------------------------------------------------------------
    private Object getDefaultValue(IAttributeDescription desc)
    {
        return desc.getProperty("mx.config.default");
    }

    private Object getFixedValue(IAttributeDescription desc)
    {
        return desc.getProperty("mx.config.fixed");
    }

    private boolean isSettable(IAttributeDescription desc)
    {
        Object isFixed = desc.getProperty("mx.config.fixed");
        if (isFixed != null)
        {
            return false;
        }

        Long minOccursLong = (Long)desc.getProperty("mx.config.minOccurs");
        Long maxOccursLong = (Long)desc.getProperty("mx.config.maxOccurs");

        if ((desc.getType() == ((attributeMapClass == null) ?
                (attributeMapClass = loadClass("com.bradetec.mx.config.IAttributeMap")) : attributeMapClass)) ||
            (desc.getType() == ((attributeListClass == null) ?
                (attributeListClass = loadClass("com.bradetec.mx.config.IAttributeList")) : attributeListClass)))
        {
            // check for optionalMap and mandatoryMap
            if ((minOccursLong != null) && (maxOccursLong != null) &&
                 (minOccursLong.longValue() == 1) && (maxOccursLong.longValue() == 1))
            {
                return false;
            }
        }

        // by default everything is settable
        return true;
    }

    private boolean isOptional(IAttributeDescription desc)
    {
        Long minOccursLong = (Long)desc.getProperty("mx.config.minOccurs");

        if ((minOccursLong != null) && (minOccursLong.longValue() == 0))
        {
            return true;
        }

        return false;
    }

    private boolean isHidden(IAttributeDescription desc)
    {
        Boolean hidden = (Boolean) desc.getProperty("mx.config.hidden");

        if (hidden != null)
		{
            return hidden.booleanValue();
		}

        return false;
    }

    private String booleanObjectString(boolean value)
    {
        return (value == true) ? "Boolean.TRUE" : "Boolean.FALSE";
    }

    // -----------------------------------------------------------------------
    private void parseArgs(String[] args) throws Exception
    {
        GenerateArg currentArg = new GenerateArg();

        for(int i = 0; i < args.length; i++)
        {
            // Ignore empy parama string
            if (args[i].trim().length() == 0)
            {
                continue;
            }

            if (args[i].equals("-url") == true)
            {
                i++;
                m_url = args[i];
            }
            else if (args[i].equals("-user") == true)
            {
                i++;
                m_user = args[i];
            }
            else if (args[i].equals("-password") == true)
            {
                i++;
                m_password = args[i];
            }
            else if (args[i].equals("-domain") == true)
            {
                i++;
                m_domain = args[i];
            }
            else if (args[i].equals("-factory") == true)
            {
                i++;
                m_factory = (new Boolean(args[i]).booleanValue());
            }
            else if (args[i].equals("-factory-prefix") == true)
            {
                i++;
                m_facPrefix = args[i];
            }
            else if (args[i].equals("-package") == true)
            {
                i++;
                m_package = args[i];
            }
            else if (args[i].equals("-output") == true)
            {
                i++;
                m_output = args[i];
            }
            else if (args[i].equals("-type") == true)
            {
                i++;
                currentArg.m_type = args[i];
            }
            else if (args[i].equals("-cVersion") == true)
            {
                i++;
                currentArg.m_cVersion = args[i];
            }
            else if (args[i].equals("-pVersion") == true)
            {
                i++;
                currentArg.m_pVersion = args[i];
            }
            else if (args[i].equals("-name") == true)
            {
                i++;
                currentArg.setName(args[i]);
            }
            else if (args[i].equals("-implementation") == true ||
                     args[i].equals("-impl") == true)
            {
                i++;
                m_impl = (new Boolean(args[i]).booleanValue());
            }
            else if (args[i].equals("-private") == true)
            {
                i++;
                currentArg.m_private = (new Boolean(args[i]).booleanValue());
            }
            else if (args[i].equals("-template") == true)
            {
                i++;
                currentArg.m_template = (new Boolean(args[i]).booleanValue());
            }
            else if (args[i].equals("-property") == true)
            {
                // Don't need to merge this in currentArg, since this will load all the
                // properties files.
                currentArg = null;

                i++;

                String fileName = args[i];
                try
                {
                    XProperties props = new XProperties();

                    props.load(new FileInputStream(fileName));

                    // override the current properties
                    m_url            = props.getProperty("url", m_url);
                    m_user           = props.getProperty("user", m_user);
                    m_password       = props.getProperty("password", m_password);
                    m_domain         = props.getProperty("domain", m_domain);
                    m_facPrefix = handleFactoryPrefixCase(props.getProperty("factory-prefix", m_facPrefix));
                    m_factory        = props.getBooleanProperty("factory", m_factory);
                    m_package        = props.getProperty("package", m_package);
                    m_output         = props.getProperty("output", m_output);
                    m_impl           = props.getBooleanProperty("implementation", m_impl);

                    String[] types  = props.getStringArrayProperty("generate");

                    for(int p = 0; p < types.length; p++)
                    {
                        parseProperties(props, types[p]);
                    }
                }
                catch(Exception e)
                {
                    throw new Exception("Failed to load properties "+fileName+" - "+e.getMessage());
                }
            }
            else
            {
                throw new Exception("Unsupported argument "+args[i]);
            }
        }

        if (m_output == null)
        {
            throw new Exception("'output' is not specified");
        }

        if (currentArg != null)
        {
            currentArg.validate();
            m_argList.add(currentArg);
        }
    }

    private String handleFactoryPrefixCase(String fp)
    {
       // if 3 or less characters make all uppercase
       // otherwise lowercase all except first et all uppcase
       if (fp.length() <= 3)
          return fp.toUpperCase();

       String first = fp.substring(0,1);
       return first.toUpperCase() + (fp.substring(1)).toLowerCase();
    }

    private void parseProperties(XProperties props, String type) throws Exception
    {
        GenerateArg newArg = new GenerateArg();

        newArg.m_type     = type;
        newArg.setName(props.getProperty(type+"."+"name"));
        newArg.m_cVersion = props.getProperty(type+"."+"cVersion");
        newArg.m_pVersion = props.getProperty(type+"."+"pVersion");
        newArg.m_private  = props.getBooleanProperty(type+"."+"private");
        newArg.m_template = props.getBooleanProperty(type+"."+"template");

        newArg.validate();

        m_argList.add(newArg);
    }

    private void printAnnotation(int indent, String ano)
    {
        println(m_aiWriter, indent, " * ");
        StringTokenizer t = new StringTokenizer(ano, "\n");
        while (t.hasMoreTokens())
        {
            println(m_aiWriter, indent, " * "+t.nextToken());
        }
        println(m_aiWriter, indent, " * ");
    }

    private void printUsage()
    {
        System.out.println("com.bradetec.mf.gui.config.api.GenerateBean");
        System.out.println("    [-url <DS URL>]                     (Default = "+DEFAULT_URL+")");
        System.out.println("    [-user <DS user name>]              (Default = "+DEFAULT_USER+")");
        System.out.println("    [-password <DS password>]           (Default = "+DEFAULT_PASSWORD+")");
        System.out.println("    [-domain <DS domain>]               (Default = "+DEFAULT_DOMAIN+")");
        System.out.println("    [-type <config type name>]          (Default = None)");
        System.out.println("    [-cVersion <config version>]        (Default = None)");
        System.out.println("    [-pVersion <product version>]       (Default = None)");
        System.out.println("    [-package <generated package>]      (Default = "+DEFAULT_PACKAGE+")");
        System.out.println("    [-name <generated name>]            (Default = None)");
        System.out.println("    [-impl <true or false>]             (Default = false)");
        System.out.println("    [-private <true or false>]          (Default = false)");
        System.out.println("    [-template <true or false>]         (Default = true)");
        System.out.println("    [-factoryPrefix <factory prefix>]   (Default = "+DEFAULT_PREFIX+")");
        System.out.println("    [-factory <true or false>]          (Default = false)");
        System.out.println("    [-output <generated file location>] (Default = None)");
        System.out.println("    [-property <property file location>] (Default = None)");
    }

    private void closeWriter(Writer w) throws IOException
    {
        if (w != null)
        {
            w.flush();
            w.close();
        }
    }

    public static void main(String[] args)
    {
        try
        {
            GenerateBean m = new GenerateBean(args);
            m.generate();
            m.disconnect();
        }
        catch(Exception e)
        {
            Exception current = e;

            System.out.println(current.getMessage());
            while((current != null) && (current instanceof ConfigServiceException))
            {
                current = ((ConfigServiceException)current).getLinkedException();

                if (current != null)
                {
                    System.out.println(current.getMessage());
                }
            }
            System.exit(-1);
        }

        System.exit(0);
    }

    // Resolves a class by name, failing with NoClassDefFoundError when it is missing
    static Class loadClass(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch(ClassNotFoundException e)
        {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }
}
