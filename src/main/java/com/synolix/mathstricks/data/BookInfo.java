/*
 * Immutable holder of eleven text fields set once in the constructor and read through getters;
 * getAuthor is the only derived value, taking the option value when the option name is Author.
 */
package com.synolix.mathstricks.data;

/**
 * One product of the customer's library, as stored in the library files.
 */
public class BookInfo {
    private final String productId;
    private final String name;
    private final String imageUrl;
    private final String productType;
    private final String description;
    /**
     * Name and value of one product option, e.g. Author with a person's name; getAuthor reads them
     * as a pair.
     */
    private final String optionName;
    private final String optionValue;
    private final String url;
    private final String productLink;
    private final String defaultFormatText;
    private final String dateAdded;

    /**
     * Arguments are positional and all Strings, so swapping two of them still compiles; keep the
     * order of the fields.
     */
    public BookInfo(String productId, String name, String imageUrl, String productType, String description,
                    String optionName, String optionValue, String url, String productLink,
                    String defaultFormatText, String dateAdded) {
        this.productId = productId;
        this.name = name;
        this.imageUrl = imageUrl;
        this.productType = productType;
        this.description = description;
        this.optionName = optionName;
        this.optionValue = optionValue;
        this.url = url;
        this.productLink = productLink;
        this.defaultFormatText = defaultFormatText;
        this.dateAdded = dateAdded;
    }

    public String getProductId() {
        return productId;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getProductType() {
        return productType;
    }

    public String getDescription() {
        return description;
    }

    public String getOptionName() {
        return optionName;
    }

    public String getOptionValue() {
        return optionValue;
    }

    public String getUrl() {
        return url;
    }

    public String getProductLink() {
        return productLink;
    }

    public String getDefaultFormatText() {
        return defaultFormatText;
    }

    public String getDateAdded() {
        return dateAdded;
    }

    /**
     * The author's name: the option value when the option is "Author", else "".
     */
    public String getAuthor() {
        // Exact, case-sensitive match on the option name; a null value or any other option yields
        // an empty string, so the result is never null.
        if ("Author".equals(optionName) && optionValue != null) {
            return optionValue;
        }
        return "";
    }
}
