package com.bradetec.mx.config;

/**
 * The path of an attribute: its components are the names of the nested maps (or the indices of the
 * nested lists) leading to it, written with '.' between them (e.g. "CONNECTION.URL").
 */
public interface IConfigPath
{
    public IConfigPath append(String path);

    public IConfigPath append(String[] path);

    public IConfigPath append(IConfigPath path);

    public int size();

    public String getFirstComponent();

    public String getLastComponent();

    /**
     * Index 0 is the first component. For "CONNECTION.URL", component 0 is "CONNECTION" and
     * component 1 is "URL".
     */
    public String getComponent(int index);

    /**
     * Changes this path itself; append and subPath return a path instead.
     */
    public void removeComponent(int index);

    /**
     * @return the components from start to the end
     */
    public IConfigPath subPath(int start);

    /**
     * @return the components from start up to (not including) end
     */
    public IConfigPath subPath(int start, int end);
}
