// Stand-in for the AWS SDK Regions enum (the AWS Android Lex SDK is not served by any registry).
package com.amazonaws.regions;

public enum Regions {
    US_EAST_1("us-east-1"), US_WEST_2("us-west-2"), EU_WEST_1("eu-west-1"), EU_WEST_2("eu-west-2"),
    EU_CENTRAL_1("eu-central-1"), AP_SOUTHEAST_1("ap-southeast-1"), AP_SOUTHEAST_2("ap-southeast-2"),
    AP_NORTHEAST_1("ap-northeast-1");

    private final String name;

    Regions(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static Regions fromName(String regionName) {
        for (Regions region : values()) {
            if (region.name.equals(regionName))
                return region;
        }
        throw new IllegalArgumentException("Cannot create enum from " + regionName + " value!");
    }
}
