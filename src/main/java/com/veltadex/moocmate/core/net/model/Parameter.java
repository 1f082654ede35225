/*
 * Describes one request value as a key, a value and a destination type (header, query, path or
 * body), with Builder assembling a list of them and Parser turning such a list into headers, a
 * JSON body string and a full URL. Builder's add methods append in call order and build hands back
 * that same list; Parser reads it in order, so the first matching body entry and the last header
 * for a key win.
 */
package com.veltadex.moocmate.core.net.model;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.veltadex.moocmate.core.net.Network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * request param object, custom added annotation {@link RequestParams}
 */
public class Parameter
{
	private String key;
	private String value;
	private Type type;


	/**
	 * Without an explicit type the parameter is treated as a PATH placeholder value.
	 */
	public Parameter(String key, String value)
	{
		this.key = key;
		this.value = value;
		this.type = Type.PATH;
	}

	public Parameter(String key, String value, Type type)
	{
		this.key = key;
		this.type = type;
		this.value = value;
	}

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public Type getType()
	{
		return type;
	}

	public void setType(Type type)
	{
		this.type = type;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	/**
	 * all request parameters, BE AWARE, must not include more than one
	 * {@link Type#BODY} parameters.
	 */
	public enum Type
	{
		HEADER, QUERY, PATH, BODY
	}

	/**
	 * Convenient build a single key-value-type Parameter List
	 */
	public static List<Parameter> singletonList(String key, String value, Type
			type)
	{
		// Wrapping in an ArrayList keeps the returned list modifiable, unlike the fixed-size list
		// from Collections.singletonList.
		return new ArrayList<>(Collections.singletonList(new Parameter(key,
				value, type)));
	}

	/**
	 * @see {@link #singletonList(String, String, Type)}
	 */
	public static List<Parameter> singletonList(String key, String value)
	{
		return singletonList(key, value, Type.PATH);
	}

	/**
	 * request parameters Builder
	 */
	public static class Builder
	{

		private List<Parameter> result;

		private Builder()
		{
			result = new ArrayList<>();
		}

		public static Builder getInstance()
		{
			return new Builder();
		}

		public Builder add(Parameter p)
		{
			result.add(p);
			return Builder.this;
		}

		public Builder add(String key, String value, Type pType)
		{
			return add(new Parameter(key, value, pType));
		}

		public Builder addPath(String key, String value)
		{
			return add(new Parameter(key, value));
		}

		public Builder addHeader(String key, String value)
		{
			return add(key, value, Type.HEADER);
		}

		public Builder addQuery(String key, String value)
		{
			return add(key, value, Type.QUERY);
		}

		/**
		 * convenient way to add post json body
		 */
		public Builder addBody(String bodyKey, String bodyValue)
		{
			return add(bodyKey, bodyValue, Type.BODY);
		}

		/**
		 * convenient way to add post json body
		 */
		public Builder addBody(String json)
		{
			// parseBody only looks for BODY entries keyed "json", so this form and addBodyObject
			// are the ones it reads back.
			return add("json", json, Type.BODY);
		}


		/**
		 * convert object to json, and add to post-parameter
		 */
		public Builder addBodyObject(Object object)
		{
			// Only fields carrying the RequestParams annotation are serialized; every other field
			// of the object is skipped.
			Gson gson =
					new GsonBuilder().addSerializationExclusionStrategy(new
							ExclusionStrategy()
					{
						@Override
						public boolean shouldSkipField(FieldAttributes f)
						{
							return f.getAnnotation(RequestParams.class) == null;
						}

						@Override
						public boolean shouldSkipClass(Class<?> clazz)
						{
							return false;
						}
					}).create();
			return addBody(gson.toJson(object));
		}

		public Builder addPagingParams(String orderBy, int until, int limit)
		{
			// Zero or negative until and limit, and an empty or null orderBy, are left out; e.g.
			// addPagingParams(0, 20) adds only limit=20 and order_by=timeline.
			if (until > 0)
			{
				add("until", String.valueOf(until), Type.QUERY);
			}
			if (limit > 0)
			{
				add("limit", String.valueOf(limit), Type.QUERY);
			}
			if (!TextUtils.isEmpty(orderBy))
			{
				add("order_by", orderBy, Type.QUERY);
			}
			return Builder.this;
		}

		public Builder addPagingParams(int until, int limit)
		{
			return addPagingParams("timeline", until, limit);
		}

		/**
		 * out put the parameters to final list
		 */
		public List<Parameter> build()
		{
			// Returns the builder's own list, so further add calls on this builder also change the
			// list already handed out.
			return result;
		}

	}

	/**
	 * Convenient parser for extract the parameters.
	 */
	public static class Parser
	{

		protected List<Parameter> parameters;

		private Parser(List<Parameter> parameters)
		{
			this.parameters = parameters;
		}

		public static Parser getInstance(@NonNull List<Parameter> parameters)
		{
			return new Parser(parameters);
		}

		public String parseBody()
		{
			checkIsStateLegal();

			for (Parameter param : parameters)
			{
				if (param.getType() == Type.BODY && param.getKey()
						.equalsIgnoreCase("json"))
				{
					return param.getValue();
				}
			}

			return null;
		}

		public Map<String, String> parsedHeader()
		{
			checkIsStateLegal();

			Map<String, String> headers = new HashMap<>();
			for (Parameter param : parameters)
			{
				if (param.getType() == Type.HEADER)
				{
					// A later HEADER with the same key replaces an earlier one.
					headers.put(param.getKey(), param.getValue());
				}
			}
			return headers;
		}

		/**
		 * complete path and query parameters
		 */
		public String parsedUrl(String host, String url)
		{
			checkIsStateLegal();

			url = Network.getAPIUrl(host, url);

			for (Parameter param : parameters)
			{
				// Each PATH value replaces every {key} placeholder of the same name.
				url = param.getType() == Type.PATH ? url.replace("{" +
						param.getKey() + "}", param.getValue()) : url;
			}
			// Placeholders with no matching PATH value are cut out together with their leading
			// slash, e.g. .../courses/{id}/{tab} with id=5 becomes .../courses/5.
			url = url.replaceAll("/\\{[\\w]*\\}", "");

			// The ? is always appended and each QUERY entry adds key=value& as given, so limit=10
			// yields ...?limit=10& and no queries leave a trailing ?.
			String urlWithQuery = url + "?";
			for (Parameter param : parameters)
			{
				urlWithQuery += param.getType() == Type.QUERY ? param.getKey
						() + "=" + param.getValue() + "&" : "";
			}

			return urlWithQuery;
		}

		private void checkIsStateLegal()
		{
			// Fails fast with IllegalStateException when the list given to getInstance was null.
			if (parameters == null)
			{
				throw new IllegalStateException("Parameters are null");
			}
		}
	}
}
