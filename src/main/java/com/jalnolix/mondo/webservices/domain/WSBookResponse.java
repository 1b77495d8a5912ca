/*
 * Jackson maps one library title onto this class by the JSON keys named in @JsonProperty. Nested
 * classes hold the contributors, images, entitlements, release year and format. The fields have
 * getters but no setters, so Jackson fills the annotated private fields directly. A key missing
 * from the JSON leaves its field null, lists included.
 */
package com.jalnolix.mondo.webservices.domain;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One title of the user's library, as listed under Result of the library response.
 */
public class WSBookResponse extends WSBaseResponse {

	@JsonProperty("Contributors")
	private List<WSContributor> contributors;

	@JsonProperty("Title")
	private String title;

	@JsonProperty("ISBN10")
	private String isbn10;

	@JsonProperty("EAN")
	private String ean;

	@JsonProperty("Cover")
	private WSImage cover;

	@JsonProperty("Thumbnail")
	private WSImage thumbnail;

	@JsonProperty("Language")
	private String language;

	@JsonProperty("ProductId")
	private String productId;

	@JsonProperty("TitleId")
	private String titleId;

	@JsonProperty("Description")
	private String description;

	@JsonProperty("Entitlements")
	private List<WSEntitlement> entitlements;

	@JsonProperty("Released")
	private WSReleased released;

	/**
	 * Version names arrive as plain strings, unlike the lists of objects above.
	 */
	@JsonProperty("EProductVersions")
	private List<String> eProductVersions;

	@JsonProperty("Format")
	private WSFormat format;

	public List<WSContributor> getContributors() {
		return contributors;
	}

	public String getTitle() {
		return title;
	}

	public String getISBN10() {
		return isbn10;
	}

	public String getEAN() {
		return ean;
	}

	public WSImage getCover() {
		return cover;
	}

	public WSImage getThumbnail() {
		return thumbnail;
	}

	public String getLanguage() {
		return language;
	}

	public String getProductId() {
		return productId;
	}

	public String getTitleId() {
		return titleId;
	}

	public String getDescription() {
		return description;
	}

	public List<WSEntitlement> getEntitlements() {
		return entitlements;
	}

	public WSReleased getReleased() {
		return released;
	}

	public List<String> geteProductVersions() {
		return eProductVersions;
	}

	public WSFormat getFormat() {
		return format;
	}

	/**
	 * The nested classes are static so Jackson can create them without an outer instance.
	 */
	public static class WSContributor {
		@JsonProperty("Type")
		private String type;

		@JsonProperty("FirstName")
		private String firstName;

		@JsonProperty("LastName")
		private String lastName;

		public String getType() {
			return type;
		}

		public String getFirstName() {
			return firstName;
		}

		public String getLastName() {
			return lastName;
		}
	}

	/**
	 * Cover and Thumbnail share this shape, and Uri is the only key mapped.
	 */
	public static class WSImage {
		@JsonProperty("Uri")
		private String uri;

		public String getUri() {
			return uri;
		}
	}

	public static class WSEntitlement {
		@JsonProperty("Type")
		private String type;

		public String getType() {
			return type;
		}
	}

	/**
	 * The year stays a string, so no number parsing happens while mapping.
	 */
	public static class WSReleased {
		@JsonProperty("Year")
		private String year;

		public String getYear() {
			return year;
		}
	}

	public static class WSFormat {
		@JsonProperty("Name")
		private String name;

		public String getName() {
			return name;
		}
	}
}
