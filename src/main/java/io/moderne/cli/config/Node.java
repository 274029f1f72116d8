package io.moderne.cli.config;

import java.nio.file.Path;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.Value;

@Value
@RequiredArgsConstructor
public class Node {
	List<Path> nodeLocations;
}
