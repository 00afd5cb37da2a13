/*
 * Loads child filters whose class names are the init parameter names and runs them as one filter.
 * init creates, initializes and records each class in enumeration order. doFilter chains the
 * children by index ahead of the container's chain, and destroy calls each child's destroy in the
 * same order.
 */
package org.torlaren.filter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.torlaren.system.Logger;

/**
 * 过滤器工厂，用于管理多个过滤器。
 * 主要在InitParam中配置类名
 */
public class FilterFactory implements Filter {

	private FilterConfig fitlerConf;
	private ArrayList filterList;
	/**
	 * Init parameter values, kept at the same index as their filter in filterList and used only in
	 * the debug log.
	 */
	private ArrayList filterParam;

	public void destroy() {
		for (int i = 0; i < filterList.size(); i++) {
			Filter f = (Filter)filterList.get(i);
			f.destroy();
		}
		
		filterList.clear();
		filterParam.clear();
		
		filterList = null;
		filterParam = null;
		
		fitlerConf = null;
	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		doFilter(0, request, response, chain);
	}

	/**
	 * Children run in load order, each with a chain that runs the next one; this filter's own
	 * chain continues after the last of them. A child that does not call its chain stops the rest.
	 */
	private void doFilter(final int i, ServletRequest request, ServletResponse response,
			final FilterChain chain) throws IOException, ServletException {
		if (i == filterList.size()) {
			chain.doFilter(request, response);
			return;
		}
		Filter f = (Filter)filterList.get(i);
		Logger.LogDebug("Call filter " + filterParam.get(i));
		f.doFilter(request, response, (req, res) -> doFilter(i + 1, req, res, chain));
	}

	public void init(FilterConfig fitlerConf) throws ServletException {
		this.fitlerConf = fitlerConf;
		filterList = new ArrayList();
		filterParam = new ArrayList();
		
		for (Enumeration en = fitlerConf.getInitParameterNames(); en.hasMoreElements(); ) {
			String key = (String)en.nextElement();
			String value = this.fitlerConf.getInitParameter(key);
			try {
				Class cl = Class.forName(key);
				Filter f = (Filter)cl.newInstance();
				// Each child gets this filter's whole FilterConfig, so it also sees the class-name
				// parameters of its siblings.
				f.init(fitlerConf);
				filterList.add(f);
				filterParam.add(value);
			} catch (Exception e) {
				// Classes that fail to load, cast or initialize are skipped; both lists are
				// appended only on success, so they stay aligned by index.
				Logger.LogError("Can't load filter class for " + key);
			}
		}
	}

}
